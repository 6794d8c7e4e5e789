/*
 * Three save modes: New, Update and Clone.
 */
package com.meltetor.myclock2;

public enum AlarmSaveType {
	New, Update, Clone
}
