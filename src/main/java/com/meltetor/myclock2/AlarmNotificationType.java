/*
 * Icon styles read from the NotificationIconStyle preference.
 */
package com.meltetor.myclock2;

public enum AlarmNotificationType {
	Disabled, Standard, Black, Grey, White, Blue, Red, Green
}
