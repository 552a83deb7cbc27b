/*
 * Tracks a repeat counter and a status level for one sensor, which callers step up or down by one.
 * The counter starts at 1, not 0. Neither value is bounded, so both can go negative.
 */
package com.pelmetra.manager.alerts;

public class AlertSensorStatus 
{
	private int sensor_id;
	private int alert_counter;
	private int alert_status;
	
	public AlertSensorStatus(int sensor_id, int alert_status)
	{
		this.sensor_id = sensor_id;
		this.alert_counter = 1;
		this.alert_status = alert_status;
	}
	
	public int getSensorID()
	{
		return sensor_id;
	}
	
	public int getCounter()
	{
		return alert_counter;
	}
	
	public int getStatus()
	{
		return alert_status;
	}
	
	public void increaseCounter()
	{
		alert_counter++;
	}
	
	public void decreaseCounter()
	{
		alert_counter--;
	}
	
	public void increaseStatus()
	{
		alert_status++;
	}
	
	public void decreaseStatus()
	{
		alert_status--;
	}

}
