package uk.co.velveto.edl.comms;

import java.util.Map;

/**
 * Base of the request classes: begin() sends the request, and the outcome goes to the context
 * set with setContext. With no context the outcome is dropped.
 */
public abstract class MessageSenderBase
{
	private HttpResponse _context = null;

	public void setContext( HttpResponse context )
	{
		_context = context;
	}

	public abstract void begin();

	protected void sendSuccessResult( String result, Map<String, Object> data )
	{
		if ( _context != null )
			_context.onResponseSuccess( result, data );
	}

	protected void sendFailureResult( String result )
	{
		if ( _context != null )
			_context.onResponseFailure( result );
	}
}
