package com.pelmetra.manager.alerts;

import java.io.Serializable;

/**
 * An e-mail address belonging to a contact.
 */
public class EmailAddress implements Serializable
{
	private String email;

	/**
	 * Creates an e-mail address.
	 * @param email the address, may be null
	 */
	public EmailAddress(String email)
	{
		this.email = email;
	}

	/**
	 * @return the address, may be null
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * @return the plain address, may be null
	 */
	@Override
	public String toString()
	{
		return email;
	}
}
