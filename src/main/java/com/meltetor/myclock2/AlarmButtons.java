/*
 * Which alert buttons show, read from preferences by constant name.
 */
package com.meltetor.myclock2;

public enum AlarmButtons {
	DismissAndSnooze, Dismiss, Snooze
}
