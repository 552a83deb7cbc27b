package com.pelmetra.manager.alerts;

/**
 * A start and end time within a day of a schedule, both as HHMM integers (e.g. 830 for 08:30).
 */
public class TimeSet {

	private int start;
	private int end;

	/**
	 * Creates a time set.
	 * @param start start time as HHMM
	 * @param end end time as HHMM
	 */
	public TimeSet(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return start time as HHMM
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @return end time as HHMM
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @param start start time as HHMM
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * @param end end time as HHMM
	 */
	public void setEnd(int end) {
		this.end = end;
	}
}
