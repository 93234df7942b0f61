package uk.co.velveto.edl.data;

import java.io.Serializable;

/**
 * The user's own details as entered at registration, and whether the service has them yet.
 */
public class UserDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String firstName;
	private String surname;
	private String company;
	private boolean sentToWeb = false;

	public UserDetails( String firstName, String surname, String company )
	{
		this.firstName = firstName;
		this.surname = surname;
		this.company = company;
	}

	public void setSentToWeb( boolean sent )
	{
		sentToWeb = sent;
	}
}
