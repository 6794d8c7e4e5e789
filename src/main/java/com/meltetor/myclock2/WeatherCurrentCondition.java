/*
 * Holds one set of current conditions as strings plus two whole-degree temperatures. The strings
 * start empty rather than null. Each temperature holds NO_TEMPERATURE until its setter runs, so a
 * reader can tell a missing value from a real one.
 */
package com.meltetor.myclock2;

/**
 * The current conditions as GoogleWeatherHandler reads them. A temperature that the reply leaves
 * out keeps NO_TEMPERATURE, the 123456 marker that WeatherService checks.
 */
public class WeatherCurrentCondition {

	static final int NO_TEMPERATURE = 123456;

	private String dayofWeek = "";
	private String iconURL = "";
	private String condition = "";
	private String humidity = "";
	private String windCondition = "";
	/**
	 * Compare against NO_TEMPERATURE before showing either reading, since 0 is a real temperature
	 * here.
	 */
	private int tempFahrenheit = NO_TEMPERATURE;
	private int tempCelcius = NO_TEMPERATURE;

	public void setDayofWeek(String dayofWeek) { this.dayofWeek = dayofWeek; }

	public String getIconURL() { return iconURL; }
	public void setIconURL(String iconURL) { this.iconURL = iconURL; }

	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }

	public void setHumidity(String humidity) { this.humidity = humidity; }

	public void setWindCondition(String windCondition) { this.windCondition = windCondition; }

	public int getTempFahrenheit() { return tempFahrenheit; }
	public void setTempFahrenheit(int tempFahrenheit) { this.tempFahrenheit = tempFahrenheit; }

	public int getTempCelcius() { return tempCelcius; }
	public void setTempCelcius(int tempCelcius) { this.tempCelcius = tempCelcius; }
}
