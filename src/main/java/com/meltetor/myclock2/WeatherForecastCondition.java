/*
 * Holds one forecast day's name, icon link, condition text and minimum and maximum temperatures.
 * The strings start empty, and both temperatures start at the NO_TEMPERATURE marker from
 * WeatherCurrentCondition, so one check serves both current and forecast values.
 */
package com.meltetor.myclock2;

/** One forecast day as GoogleWeatherHandler reads it; temperatures in Celsius. */
public class WeatherForecastCondition {

	private String dayofWeek = "";
	private String iconURL = "";
	private String condition = "";
	/**
	 * Stays the marker until setTempMinCelsius is called.
	 */
	private int tempMinCelsius = WeatherCurrentCondition.NO_TEMPERATURE;
	private int tempMaxCelsius = WeatherCurrentCondition.NO_TEMPERATURE;

	public String getDayofWeek() { return dayofWeek; }
	public void setDayofWeek(String dayofWeek) { this.dayofWeek = dayofWeek; }

	public String getIconURL() { return iconURL; }
	public void setIconURL(String iconURL) { this.iconURL = iconURL; }

	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }

	public int getTempMinCelsius() { return tempMinCelsius; }
	public void setTempMinCelsius(int tempMinCelsius) { this.tempMinCelsius = tempMinCelsius; }

	public int getTempMaxCelsius() { return tempMaxCelsius; }
	public void setTempMaxCelsius(int tempMaxCelsius) { this.tempMaxCelsius = tempMaxCelsius; }
}
