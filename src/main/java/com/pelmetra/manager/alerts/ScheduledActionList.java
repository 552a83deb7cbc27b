package com.pelmetra.manager.alerts;

import com.pelmetra.manager.smtp.EmailMessage;

import java.util.Date;
import java.util.SortedMap;

/**
 * An action list that runs only inside the windows of its Schedule.
 */
public class ScheduledActionList extends ActionSchedule {

	private int schedule_id;

	private int alertInstId;

	public ScheduledActionList(int id, String name, String description, boolean enabled, int schedule_id) {

		super(id, name, description, enabled);
		this.schedule_id = schedule_id;
		// -1 means no alert instance is assigned.
		alertInstId = -1;
		type = 2;
	}

	public ScheduledActionList(int id, String name, String description, boolean enabled,
			SortedMap<Integer, ActionScheduleItem> actions, int schedule_id) {

		super(id, name, description, enabled, actions);
		this.schedule_id = schedule_id;
		alertInstId = -1;
		type = 2;
	}

	public boolean shouldRun() {

		boolean shouldRun = true;

		// check for persistence at this point in time
		Schedule sched = AlertingThread.getSchedule(schedule_id);

		// if we have a schedule we check it to see if it should run or not
		if (sched != null) {
			// The current time is passed as alertTime, so with persistAlert set both checks test
			// the same moment.
			shouldRun = sched.checkSchedule(new Date());
		}
		// if there is no schedule set then we never run
		else {
			// If no schedule is found, the list never runs.
			shouldRun = false;
		}

		return shouldRun;
	}

	/**
	 * Passes ActionSchedule's performAction the alert instance id
	 */
	public void performAction(int unused, Date startTime, EmailMessage email, Date clearTime, int resend_count,
			String alertName) {
		// unused, resend_count and alertName are ignored, and the stored alert instance id is
		// passed instead.
		super.performAction(-1, startTime, email, clearTime, getAlertInstId(), 2);
	}

	/**
	 * Passes ActionSchedule's performAction the alert instance id
	 */
	public void performAction() {
		super.performAction(-1, new Date(), null, new java.util.Date(), getAlertInstId(), 2);
	}

	// *GET and SET METHODS*
	public int getScheduleId() {
		return this.schedule_id;
	}

	public void setScheduleId(int schedule_id) {
		this.schedule_id = schedule_id;
	}

	@Override
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);

		// Disabling resets the count and drops the instance id, so re-enabling starts fresh.
		if (enabled == false) {
			resetCount();

			// Reset the alert instance ID if action schedule gets disabled
			alertInstId = -1;
		}
	}

	public void setAlertInstId(int alertInstId) {
		this.alertInstId = alertInstId;
	}

	public int getAlertInstId() {
		return this.alertInstId;
	}
}
