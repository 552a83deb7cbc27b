/*
 * Stores a weekly schedule as seven Day entries keyed 1 (Sunday) to 7. Each entry holds start/end
 * windows written as HHmm integers, such as 930 or 1745. addTimeSet accepts a window only when
 * checkTimeSet finds it clear of every existing window that day. checkSchedule passes if the
 * current local time falls in one of today's windows, or, when persistAlert is set, if the alert's
 * start time fell in a window on its own weekday. Alerts and ScheduledActionList fetch schedules
 * from AlertingThread and call checkSchedule with a start time or the current time.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Schedule {

	int id;
	String name;
	String description;
	boolean enabled;
	boolean persistAlert; // remember if the alert should still stand even though the current time does
	// not fall within the schedule specified.

	SortedMap<Integer, Day> days;

	/**
	 * Construction fills keys 1–7, so lookups by those day numbers find a Day; any other number
	 * yields null and the methods below throw.
	 */
	public Schedule(int id, String name, String description, boolean enabled, boolean persistAlert) {

		this.id = id;
		this.name = name;
		this.description = description;
		this.enabled = enabled;
		this.persistAlert = persistAlert;
		days = Collections.synchronizedSortedMap(new TreeMap<Integer, Day>());
		// we will always create 7 indexes for the sorted map and
		// then we will add TimeBoxes as the user sees fit inside them
		days.put(Integer.valueOf(1), new Day(1));
		days.put(Integer.valueOf(2), new Day(2));
		days.put(Integer.valueOf(3), new Day(3));
		days.put(Integer.valueOf(4), new Day(4));
		days.put(Integer.valueOf(5), new Day(5));
		days.put(Integer.valueOf(6), new Day(6));
		days.put(Integer.valueOf(7), new Day(7));
	}

	public SortedMap<Integer, Day> getDays() {
		return days;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getPersistAlert() {
		return persistAlert;
	}

	public void setName(String s) {
		name = s;
	}

	public void setDescription(String s) {
		description = s;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public void setPersistAlert(boolean b) {
		persistAlert = b;
	}

	/**
	 * Putting the same Day back replaces it with itself and leaves the map as it was.
	 */
	public void setStartTime(int day, int timeID, int startTime) {
		Day temp = days.get(Integer.valueOf(day));
		temp.setStartTime(timeID, startTime);
		days.put(Integer.valueOf(day), temp);
	}

	public void setEndTime(int day, int timeID, int endTime) {
		Day temp = days.get(Integer.valueOf(day));
		temp.setEndTime(timeID, endTime);
		days.put(Integer.valueOf(day), temp);
	}

	/**
	 * Returns false and leaves the day untouched when the window conflicts with an existing one.
	 */
	public boolean addTimeSet(int day, int startTime, int endTime) {
		boolean added = false;
		Day temp = days.get(Integer.valueOf(day));
		if (checkTimeSet(day, startTime, endTime)) {
			temp.addTimeSet(startTime, endTime);
			days.put(Integer.valueOf(day), temp);
			added = true;
		} else {
			Tracer.traceLog("addTimeSet", "passed start and end time was found to conflict with an already scheduled"
					+ " time set");
		}
		return added;
	}

	/**
	 * A new window clears an existing one only if both its ends lie at or before the existing
	 * start, or both at or after the existing end; touching ends are allowed. With an existing
	 * window of 900–1200, 700–900 and 1200–1400 pass but 1100–1300 fails. Every window is tested,
	 * so one conflict makes the result false.
	 */
	public boolean checkTimeSet(int day, int startTime, int endTime) {

		boolean good = true;

		Day d = days.get(day);

		Tracer.traceLog("checkTimeSet", "passed start time: " + startTime + " " + "passed end time: " + endTime);

		SortedMap<Integer, TimeSet> timesets = d.getTimes();

		// Iterating a synchronized map's key view requires holding the map's lock; the same
		// pattern recurs below.
		synchronized (timesets) {

			// Get a set of the entries
			Set<Integer> set = timesets.keySet();
			// Loop through set
			for (Integer i : set) {

				TimeSet ts = timesets.get(i);

				Tracer.traceLog("checkTimeSet", "Checking schedule #: " + i);
				Tracer.traceLog("checkTimeSet", "start time is: " + ts.getStart());
				Tracer.traceLog("checkTimeSet", "end time is: " + ts.getEnd());

				if (((startTime <= ts.getStart()) && (startTime <= ts.getEnd()))
						&& ((endTime <= ts.getStart()) && (endTime <= ts.getEnd()))
						|| ((startTime >= ts.getStart()) && (startTime >= ts.getEnd()))
						&& ((endTime >= ts.getStart()) && (endTime >= ts.getEnd()))) {

					Tracer.traceLog("checkTimeSet", "VALID" + " " + "TimeSet: passed values were NOT"
							+ " found to be within schedule");

				} else {
					Tracer.traceLog("checkTimeSet", "INVALID" + " " + "TimeSet: passed values were found to be within"
							+ " the schedule!");
					good = false;
				}
			}
		}

		return good;
	}

	public boolean checkSchedule(Date alertTime) {

		String method = "checkSchedule";

		// HHmm formatting lets times compare as integers: 09:05 becomes 905 and 17:45 becomes
		// 1745.
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		SimpleDateFormat simpleDate = null;
		boolean badTime = false;

		boolean alertStartTimeCheck = false;
		boolean currentTimeCheck = false;

		String alertStartTime = null;
		String alertStartDay = null;
		String alertStartTimeString = null;

		try {

			if (alertTime != null) {

				alertStartTime = sdf.format(alertTime);

				simpleDate = new SimpleDateFormat("EEEE");
				alertStartDay = simpleDate.format(alertTime);

				alertStartTimeString = sdf.format(alertTime);

				Tracer.traceLog(method, "Alert time: " + alertTime + " Alert start time information: " + alertStartTime
						+ " on day passed: " + alertStartDay + " at time: " + alertStartTimeString);

				// The start-time test runs only when persistAlert is set, so an alert that began
				// inside a window keeps passing after that window ends.
				if (persistAlert) {

					if (alertStartTime != null && alertStartDay != null) {

						int alertStartTimeInteger;
						Tracer.traceLog(method, "Alert start time is: " + alertStartTimeString);
						alertStartTimeInteger = Integer.parseInt(alertStartTimeString);

						Tracer.traceLog(method, "Alert start day is: " + alertStartDay);

						// Format.dayToInt turns the weekday name into the value used as the day
						// key. "EEEE" output follows the default locale.
						alertStartDay = Format.dayToInt(alertStartDay) + "";

						Tracer.traceLog(method, "Alert start day adjusted to be: " + alertStartDay);

						Day d = days.get(Integer.parseInt(alertStartDay));

						SortedMap<Integer, TimeSet> timesets = d.getTimes();

						Tracer.traceLog(method, "Alert start day (text): " + d.getDayText());

						synchronized (timesets) {

							// Get a set of the entries
							Set<Integer> set = timesets.keySet();
							// Loop through set
							for (Integer i : set) {

								TimeSet ts = timesets.get(i);

								Tracer.traceLog(method, "Checking if the alert start time (" + alertStartTimeInteger
										+ ") was between " + ts.getStart() + " and " + ts.getEnd());

								// Both bounds are inclusive.
								if ((alertStartTimeInteger >= ts.getStart())
										&& (alertStartTimeInteger <= ts.getEnd())) {
									Tracer.traceLog(method, "The alert start time (" + alertStartTimeInteger
											+ ") was between " + ts.getStart() + " and " + ts.getEnd());
									alertStartTimeCheck = true;
								} else {
									Tracer.traceLog(method,
											alertStartTimeInteger + " was not in the time frame of " + ts.getStart()
													+ " and " + ts.getEnd());
								}

							}
						}
					} else {
						Tracer.traceLog(method, "This is the first instance of the alert.");
					}
				} else {
					Tracer.traceLog(method, "We are NOT checking the start alert time.");
				}
			} else {
				Tracer.traceLog(method, "This is the first instance of the alert.");
			}

		} catch (NullPointerException npe) {
			// Any failure, such as a day number with no Day or an unparsable time, counts as not
			// inside a start window.
			alertStartTimeCheck = false;
		} catch (Exception e) {
			alertStartTimeCheck = false;
		}

		try {

			Calendar c = Calendar.getInstance();

			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the day
			// keys.
			int currentDay = c.get(Calendar.DAY_OF_WEEK);

			Tracer.traceLog(method, "Current day is: " + currentDay);

			Day d = days.get(currentDay);

			SortedMap<Integer, TimeSet> timesets = d.getTimes();

			String timeString = sdf.format(c.getTime());

			Tracer.traceLog(method, "Current time is: " + timeString);

			int timeInt = Integer.parseInt(timeString);

			Tracer.traceLog(method, "Checking to see if there is a schedule set for " + d.getDayText() + "("
					+ currentDay + ")");
			Tracer.traceLog(method, "Checking if " + timeInt + " is within schedule times.");

			synchronized (timesets) {

				// Get a set of the entries
				Set<Integer> set = timesets.keySet();
				// Loop through set
				for (Integer i : set) {

					TimeSet ts = timesets.get(i);
					Tracer.traceLog(method, "Checking if the current time (" + timeInt + ") is between " + ts.getStart()
							+ " and " + ts.getEnd());

					Tracer.traceLog(method, "start time is: " + ts.getStart());
					Tracer.traceLog(method, "end time is: " + ts.getEnd());

					// Example: at 14:30, timeInt is 1430, which is inside a 900–1700 window. A
					// window whose start exceeds its end, such as 2200–200, cannot match any time.
					if ((timeInt >= ts.getStart()) && (timeInt <= ts.getEnd())) {

						Tracer.traceLog(method, "The current time (" + timeInt + ") is between " + ts.getStart()
								+ " and " + ts.getEnd());
						currentTimeCheck = true;

					} else {
						Tracer.traceLog(method,
								timeInt + " is not in the time frame of " + ts.getStart() + " and " + ts.getEnd());
					}

				}
			}
		} catch (NullPointerException npe) {
			alertStartTimeCheck = false;
		} catch (Exception e) {
			alertStartTimeCheck = false;
		}

		Tracer.traceLog(method, "status of test:\n" + "alertStartTimeCheck: " + alertStartTimeCheck + "\n"
				+ "currentTimeCheck: " + currentTimeCheck);

		// Passing either check is enough. With no matching window today and no persisted start
		// match, the result is false.
		if (alertStartTimeCheck || currentTimeCheck) {
			badTime = false;
		} else {
			badTime = true;
		}

		return !badTime;
	}

	/**
	 * Writes every day's windows to the trace log, holding the outer map's lock and then each
	 * day's lock while iterating.
	 */
	private void printSchedule() {

		String method = "printSchedule";

		// iterate through daily schedule
		synchronized (days) {

			// Get a set of the entries
			Set<Integer> set = days.keySet();
			// Loop through set
			for (Integer i : set) {

				Day d = days.get(i);

				Tracer.traceLog(method, "Schedule for " + d.getDayText());

				SortedMap<Integer, TimeSet> timesets = d.getTimes();

				synchronized (timesets) {

					// Get a set of the entries
					Set<Integer> set2 = timesets.keySet();
					// Loop through set
					for (Integer ii : set2) {
						TimeSet ts = timesets.get(ii);
						Tracer.traceLog(method, "start time is: " + ts.getStart());
						Tracer.traceLog(method, "end time is: " + ts.getEnd());
					}
				}
			}
		}

	}

}
