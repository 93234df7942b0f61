/*
 * Holds a project's client as a serializable name and address; toString returns only the name, so
 * printing the object shows just the client's name.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;

/**
 * The client of a project: its name and address.
 */
public class ClientDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String clientName;
	/**
	 * Starts as an empty string rather than null, unlike the name, which is whatever the
	 * constructor got.
	 */
	private String clientAddress = "";

	public ClientDetails( String name )
	{
		clientName = name;
	}

	public void setClientName( String name )
	{
		clientName = name;
	}

	public String getClientName()
	{
		return clientName;
	}

	public void setClientAddress( String address )
	{
		clientAddress = address;
	}

	public String toString()
	{
		return clientName;
	}
}
