package com.meltetor.myclock2;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches weather XML for a city in the constructor and keeps the parsed result for the getters.
 */
public class GoogleWeatherHandler
{
	private boolean in_current_conditions = false;
	private boolean in_forecast_conditions = false;
	private boolean usingSITemperature = false;
	WeatherSet myWeatherSet = new WeatherSet();
	String city = "";
	
    /**
     * The download and parse run synchronously here. Any exception is swallowed, so the fields
     * keep whatever was parsed up to the failure. cityFound tells whether a city was read.
     */
    public GoogleWeatherHandler(String cityname)
    {
    	InputStream stream = null;
    	try
    	{
    		//query url
    		String query = URLEncoder.encode(cityname, "UTF-8");
    		// The system property weather.url points the lookup at another server.
    		URL url = new URL(System.getProperty("weather.url", "http://www.google.com/ig/api") + "?weather=" + query);
    		
    		// get a factory
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);

    		// get a new XmlPullParser object from the factory
    		XmlPullParser parser = factory.newPullParser();
    			
    		// specify the stream to the parser
    		stream = url.openStream();
    		parser.setInput(stream, "ISO-8859-1");

    		int eventType;

    		String dataAttribute;
    		String tag;

    		// advance to the next event until the document ends
    		while (parser.next() != XmlPullParser.END_DOCUMENT)
    		{
    			//get the current event type
    			eventType = parser.getEventType();
    				
    			//get the name of the tag
    			tag = parser.getName();

    			//check start tag
    			if (eventType == XmlPullParser.START_TAG)
    			{
    				// forecast_information only groups its child tags, which are handled one by
    				// one below.
    				if (tag.equals("forecast_information"))
    				{
    				}
    				else if (tag.equals("current_conditions"))
    				{
    					//add a new CURRENT weather condition
    					myWeatherSet.setWeatherCurrentCondition(new WeatherCurrentCondition());

    					//mark that we're inside the current_conditions block
    					in_current_conditions = true;
    				}
    				else if (tag.equals("forecast_conditions"))
    				{
    					//add a new FUTURE weather condition
    					myWeatherSet.getWeatherForecastConditions().add(new WeatherForecastCondition());

    					//mark that we're inside the forecast_conditions block
    					in_forecast_conditions = true;
    				}
    				else
    				{
    					//get single element with data attribute
    					dataAttribute = "";
    					// A tag's value comes from its "data" attribute and stays "" when that
    					// attribute is missing.
    					for (int i = 0, size = parser.getAttributeCount(); i < size; i++)
    					{
    						//get attribute details
    						String attributeName = parser.getAttributeName(i);
    						String attributeValue = parser.getAttributeValue(i);

    						//found data?
    						if (attributeName != null && attributeName.equals("data"))
    							dataAttribute = attributeValue;
    					}

    					//set the city
    					if (tag.equals("city"))
    						city = dataAttribute;
    					else if (tag.equals("postal_code") || tag.equals("latitude_e6") || tag.equals("longitude_e6") || tag.equals("forecast_date") || tag.equals("current_date_time"))
    					{
    					}
    					else if (tag.equals("unit_system"))
    					{
    						//see if using Celsius
    						if(dataAttribute.equals("SI"))
    						{
    							// The flag is never reset, and it only affects low and high tags
    							// that come after unit_system.
    							usingSITemperature = true;
    						}
    					}
    					else if (tag.equals("day_of_week"))
    					{
    						//the day of the week
    						if (in_current_conditions)
    							myWeatherSet.getWeatherCurrentCondition().setDayofWeek(dataAttribute);
    						else if (in_forecast_conditions)
    							myWeatherSet.getLastWeatherForecastCondition().setDayofWeek(dataAttribute);
    					}
    					else if (tag.equals("icon"))
    					{
    						//the condition of the icon that defines the state (cloudy, sunny, etc)
    						if (in_current_conditions)
    							myWeatherSet.getWeatherCurrentCondition().setIconURL(dataAttribute);
    						else if (in_forecast_conditions)
    							myWeatherSet.getLastWeatherForecastCondition().setIconURL(dataAttribute);
    					}
    					else if (tag.equals("condition"))
    					{
    						//the condition of the day (cloudy, sunny, etc) in text format
    						if (in_current_conditions)
    							myWeatherSet.getWeatherCurrentCondition().setCondition(dataAttribute);
    						else if (in_forecast_conditions)
    							myWeatherSet.getLastWeatherForecastCondition().setCondition(dataAttribute);
    					}
    					else if (tag.equals("temp_f"))
    					{
    						//current fahrenheit temperature
    						myWeatherSet.getWeatherCurrentCondition().setTempFahrenheit(Integer.parseInt(dataAttribute));
    					}
    					else if (tag.equals("temp_c"))
    					{
    						//current celsius temperature
    						myWeatherSet.getWeatherCurrentCondition().setTempCelcius(Integer.parseInt(dataAttribute));
    					}
    					else if (tag.equals("humidity"))
    					{
    						//the humidity information
    						myWeatherSet.getWeatherCurrentCondition().setHumidity(dataAttribute);
    					}
    					else if (tag.equals("wind_condition"))
    					{
    						//the wind description (wind direction and speed)
    						myWeatherSet.getWeatherCurrentCondition().setWindCondition(dataAttribute);
    					}
    					else if (tag.equals("low"))
    					{
    						// Forecast temperatures are always stored in Celsius and are converted
    						// unless the unit system is SI.
    						int temperature = Integer.parseInt(dataAttribute);

    						if (usingSITemperature)
    							//days minimum temperature in celsius
    							myWeatherSet.getLastWeatherForecastCondition().setTempMinCelsius(temperature);
    						else
    							//days minimum temperature in fareheit converted to celcius
    							myWeatherSet.getLastWeatherForecastCondition().setTempMinCelsius(WeatherUtils.fahrenheitToCelsius(temperature));
    					}
    					else if (tag.equals("high"))
    					{
    						int temperature = Integer.parseInt(dataAttribute);

    						if (usingSITemperature)
    							//days maximum temperature in celsius
    							myWeatherSet.getLastWeatherForecastCondition().setTempMaxCelsius(temperature);
    						else
    							//days maximum temperature in fareheit converted to celcius
    							myWeatherSet.getLastWeatherForecastCondition().setTempMaxCelsius(WeatherUtils.fahrenheitToCelsius(temperature));
    					}
    				}
    			}
    			else if (eventType == XmlPullParser.END_TAG)
    			{
    				// Only the two condition blocks clear their flags; other end tags leave them
    				// as they are.
    				if (!tag.equals("forecast_information"))
    				{
    					if (tag.equals("current_conditions"))
    						in_current_conditions = false;
    					else if (tag.equals("forecast_conditions"))
    						in_forecast_conditions = false;
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		//do nothing
    	}
    	finally
    	{
    		// Closes the connection's stream, if it was opened, whether the parse ended or failed.
    		try { if (stream != null) stream.close(); } catch (Exception e) {}
    	}
    }
	
    public boolean cityFound()
    {
    	// Also false when the city tag was present with an empty or missing data attribute.
    	return !city.equals("");
    }
    

    public String getCity()
    {
    	return city;
    }
    
    public WeatherCurrentCondition getCurrentWeather()
    {
    	return myWeatherSet.getWeatherCurrentCondition();
    }
    
    public ArrayList<WeatherForecastCondition> getForecastWeather()
    {
    	return myWeatherSet.getWeatherForecastConditions();
    }
}
