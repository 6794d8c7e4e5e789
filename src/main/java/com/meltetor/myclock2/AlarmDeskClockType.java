/*
 * Four desk clock styles: Analog, Digital, Minimal and Weather.
 */
package com.meltetor.myclock2;

public enum AlarmDeskClockType {
	Analog, Digital, Minimal, Weather
}
