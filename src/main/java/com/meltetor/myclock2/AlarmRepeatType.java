/*
 * Ways an alarm can repeat; None makes AlarmReceiver fire on any day.
 */
package com.meltetor.myclock2;

public enum AlarmRepeatType {
	None, EveryWeekDay, EveryDay, Custom
}
