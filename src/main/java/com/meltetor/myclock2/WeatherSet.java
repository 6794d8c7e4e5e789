/*
 * Pairs a current condition, which is null until set, with a list of forecast days kept in the
 * order they were added.
 */
package com.meltetor.myclock2;

import java.util.ArrayList;

/** What GoogleWeatherHandler reads: the current conditions and the forecast days in order. */
public class WeatherSet {

	private WeatherCurrentCondition weatherCurrentCondition = null;
	private ArrayList<WeatherForecastCondition> weatherForecastConditions = new ArrayList<WeatherForecastCondition>();

	public WeatherCurrentCondition getWeatherCurrentCondition() {
		return weatherCurrentCondition;
	}

	public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition) {
		this.weatherCurrentCondition = weatherCurrentCondition;
	}

	/**
	 * Returns the live list, so adding to it adds to this set.
	 */
	public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {
		return weatherForecastConditions;
	}

	/**
	 * Returns the most recently added day. On an empty list, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public WeatherForecastCondition getLastWeatherForecastCondition() {
		return weatherForecastConditions.get(weatherForecastConditions.size() - 1);
	}
}
