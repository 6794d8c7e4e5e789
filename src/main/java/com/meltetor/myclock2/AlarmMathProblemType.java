/*
 * Difficulty choices, or none, for an alarm's snooze and dismiss math problems.
 */
package com.meltetor.myclock2;

public enum AlarmMathProblemType {
	Disabled,
	EasyProblem,
	HardProblem,
}
