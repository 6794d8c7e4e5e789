/*
 * Three alarm kinds: Standard, Reminder and Weather.
 */
package com.meltetor.myclock2;

public enum AlarmType {
	Standard, Reminder, Weather
}
