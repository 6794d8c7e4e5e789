/*
 * Plain data holder for one alarm's settings; the constructor gives all seventeen fields a
 * starting value, so none is null.
 */
package com.meltetor.myclock2;

import java.util.Date;

public class Alarm {

	int Id;
	boolean Active;
	String Title;
	Date FirstTime, NextTime;
	AlarmSignalType SignalType;
	String SignalUrl;
	AlarmRepeatType RepeatType;
	boolean[] RepeatDays;
	AlarmType Type;
	int SnoozeTime;
	int FadeInTime;
	AlarmActionType TimeOutType;
	int TimeOutTime;
	AlarmVibrationType Vibration;
	AlarmMathProblemType DismissMathProblem, SnoozeMathProblem;

	public Alarm() {
		// -1 is never handed out by the table's AUTOINCREMENT key, so updating an alarm that still
		// has this Id matches no row.
		Id = -1;
		Active = false;
		Title = "";
		FirstTime = new Date();
		NextTime = new Date();
		SignalType = AlarmSignalType.AlarmFromPhone;
		SignalUrl = "";
		RepeatType = AlarmRepeatType.None;
		RepeatDays = new boolean[7];
		Type = AlarmType.Standard;
		SnoozeTime = 0;
		FadeInTime = 0;
		TimeOutType = AlarmActionType.Disabled;
		TimeOutTime = 0;
		Vibration = AlarmVibrationType.HardVibration;
		DismissMathProblem = AlarmMathProblemType.Disabled;
		SnoozeMathProblem = AlarmMathProblemType.Disabled;
	}

}
