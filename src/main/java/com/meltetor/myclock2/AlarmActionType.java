/*
 * Actions an alarm's time-out can take; Disabled is the default.
 */
package com.meltetor.myclock2;

public enum AlarmActionType {
	Disabled, Dismiss, Snooze
}
