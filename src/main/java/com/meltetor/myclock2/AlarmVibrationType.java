/*
 * Three vibration levels, from Disabled to HardVibration.
 */
package com.meltetor.myclock2;

public enum AlarmVibrationType {
	Disabled, SoftVibration, HardVibration
}
