package uk.co.velveto.edl.data;

import android.location.Location;

import java.io.Serializable;

/**
 * A serializable latitude and longitude taken from an Android Location; no fix (null) gives 0, 0.
 */
public class LocationLatLong implements Serializable
{
	private static final long serialVersionUID = 1L;
	private double lattitude;
	private double longitude;

	public LocationLatLong( Location l )
	{
		setLocation( l );
	}

	public void setLocation( Location l )
	{
		if ( l != null )
		{
			lattitude = l.getLatitude();
			longitude = l.getLongitude();
		}
	}

	public double getLattitude()
	{
		return lattitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
