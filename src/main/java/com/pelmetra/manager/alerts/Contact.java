/*
 * Holds one notification recipient: an email address, dial-out and GSM details, an enabled flag
 * and an optional schedule id. sendNotification queues a message on MainServer's email queue when
 * the contact is enabled. checkSchedule separately asks AlertingThread's schedule whether a date
 * is covered, so a schedule-aware send needs both calls. The dial-out password is given in Base64,
 * kept decoded, and re-encoded on request.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.util.Base64;

import java.io.Serializable;
import java.util.Date;

public class Contact implements Serializable
{
	private int id;
	private String name;
	private String desc;
	private EmailAddress email;
	private boolean enabled = true;
	private String dot_phone;
	private String dot_service;
	private String dot_password;
	private String gsm_phone;
	private int schedule_id;
	
	
	
	/**
	 * enabled is a Boolean that gets unboxed, so null throws NullPointerException. dot_password
	 * must be Base64 or null, since it goes through setDOTPassword.
	 */
	public Contact(int id, String name, String desc, String email, Boolean enabled,
			String dot_phone,String dot_service,String dot_password, String gsm_phone)
	{
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.email = new EmailAddress(email);
		this.enabled = enabled;
		this.dot_phone = dot_phone;
		this.dot_service = dot_service;
		setDOTPassword(dot_password);
		this.gsm_phone = gsm_phone;
		schedule_id = 0;
	}
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return desc;
	}
	
	public EmailAddress getEmail()
	{
		return email;
	}
	
	public int getId()
	{
		return id;
	}
	public String getDOTPhone() {
		return dot_phone;
	}
	public String getDOTService() {
		return dot_service;
	}
	/**
	 * Returns the decoded form.
	 */
	public String getDOTPassword() {
		return dot_password;
	}
	/**
	 * Re-encodes the stored password's bytes, taken in the platform default charset, as Base64;
	 * null stays null.
	 */
	public String getEncodedDOTPassword()
	{
		if (dot_password!=null)
				return Base64.encodeBytes(dot_password.getBytes());
		else return null;
	}
	public String getGSMPhone() {
		return gsm_phone;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setDescription(String desc)
	{
		this.desc = desc;
	}
	
	public void setEmail(String email)
	{
		this.email = new EmailAddress(email);
	}
	
	public void setDOTPhone(String number)
	{
		dot_phone = number;
	}
	
	public void setDOTService(String number)
	{
		dot_service = number;
	}
	
	public void setDOTPassword(String pw)
	{
		dot_password = pw;
		if (dot_password!=null)
		{
			// The decoded bytes become a String using the platform default charset.
			dot_password=new String(Base64.decode(dot_password));
		}
			
	}public void setGSMPhone(String number) {
		gsm_phone = number;
	}
	
	public void enable()
	{
		enabled = true;
	}
	
	public void disable()
	{
		enabled = false;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public void setScheduleId(int sched_id)
	{
		this.schedule_id = sched_id;
	}
	
	public int getScheduleId()
	{
		return this.schedule_id;
	}
	
	/**
	 * Checks only the enabled flag, not the schedule.
	 */
	public void sendNotification(EmailMessage msg)
	{
		if(enabled)
		{
			MainServer.getEmailQueue().add(msg);
		}
	}
	
	public boolean checkSchedule(Date date)
	{
		Tracer.traceLog("contact-checkSchedule","Within contact, " + name + ", checking schedule id: " + schedule_id);
		// A schedule id of 0 or less means the contact is always available.
		if(schedule_id > 0)
		{
			int index = 0;
			return AlertingThread.getSchedule(schedule_id).checkSchedule(date);	
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Queues count copies of one sample message, pausing 500 ms between sends and ignoring
	 * interruptions.
	 */
	public static void test()
	{
		int count = 1;
		Contact c = new Contact(22,"Sample User","Programmer","sample.user@mail.example",true,"","","","");
		EmailMessage msg = new EmailMessage("sample.user@mail.example", "Subject", "Body", -1);
		for(int i = 0; i < count; i++)
		{
			c.sendNotification(msg);
			try {
				Thread.sleep(500);
			}
			catch(InterruptedException ie)
			{
				
			}
		}
	}


}
