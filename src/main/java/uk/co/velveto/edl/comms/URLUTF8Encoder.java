package uk.co.velveto.edl.comms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes query values and header values as UTF-8.
 */
public class URLUTF8Encoder
{
	public static String encode( String s )
	{
		try
		{
			return URLEncoder.encode( s, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
