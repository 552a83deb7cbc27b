/*
 * Holds one weekday's start/end time windows in a synchronized sorted map keyed by integer id, and
 * turns the day number 1–7 (1 = Sunday) into a full or abbreviated name. Each new window gets the
 * key one above the current highest key, so ids rise and are never reused below the top. Callers
 * iterating the map must hold its lock, as Schedule does.
 */
package com.pelmetra.manager.alerts;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class Day {

	SortedMap<Integer, TimeSet> timesets;
	private int day;

	public Day(int day) {
		timesets = Collections.synchronizedSortedMap(new TreeMap<Integer, TimeSet>());
		this.day = day;
	}

	public int getDay() {
		return this.day;
	}

	public SortedMap<Integer, TimeSet> getTimes() {
		return timesets;
	}

	public int getNumTimes() {
		return timesets.size();
	}

	/**
	 * An unknown timeID makes get return null, so this and the other three time accessors throw
	 * NullPointerException.
	 */
	public int getStartTime(int timeID) {
		TimeSet temp;
		temp = timesets.get(timeID);
		return temp.getStart();
	}

	public int getEndTime(int timeID) {
		TimeSet temp;
		temp = timesets.get(timeID);
		return temp.getEnd();
	}

	public void setStartTime(int timeID, int startTime) {
		TimeSet temp;
		temp = timesets.get(timeID);
		temp.setStart(startTime);
	}

	public void setEndTime(int timeID, int endTime) {
		TimeSet temp;
		temp = timesets.get(timeID);
		temp.setEnd(endTime);
	}

	public void addTimeSet(int startTime, int endTime) {
		TimeSet timeset = new TimeSet(startTime, endTime);
		timesets.put(Integer.valueOf(getNextIndex()), timeset);
	}

	/**
	 * Example: keys {1, 2, 5} give 6, and an empty map gives 1, so ids start at 1.
	 */
	public int getNextIndex() {
		if (!timesets.isEmpty())
			return ((Integer) timesets.lastKey()).intValue() + 1;
		else
			return 1;
	}

	/**
	 * Numbers outside 1–7 match no case and yield the empty string; 1 = Sunday matches
	 * Calendar.DAY_OF_WEEK, which Schedule uses as the day key.
	 */
	public String getDayText() {
		String temp = "";
		switch (day) {
		case 1: {
			temp = "Sunday";
			break;
		}
		case 2: {
			temp = "Monday";
			break;
		}
		case 3: {
			temp = "Tuesday";
			break;
		}
		case 4: {
			temp = "Wednesday";
			break;
		}
		case 5: {
			temp = "Thursday";
			break;
		}
		case 6: {
			temp = "Friday";
			break;
		}
		case 7: {
			temp = "Saturday";
			break;
		}

		}
		return temp;
	}

	public String getDayTextAbbrev() {
		String temp = "";
		switch (day) {
		case 1: {
			temp = "sun";
			break;
		}
		case 2: {
			temp = "mon";
			break;
		}
		case 3: {
			temp = "tue";
			break;
		}
		case 4: {
			temp = "wed";
			break;
		}
		case 5: {
			temp = "thu";
			break;
		}
		case 6: {
			temp = "fri";
			break;
		}
		case 7: {
			temp = "sat";
			break;
		}

		}
		return temp;
	}
}
