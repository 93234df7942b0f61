/*
 * Callbacks that report when sending an event starts, succeeds or fails, each given that event.
 */
package uk.co.velveto.edl.comms;

import uk.co.velveto.edl.data.Event;

public interface EventDispatcherListener 
{
	void EventSendingSuccess( Event eventSent );
	void EventSendingFailure( Event eventSent );
	void EventSendingStarted( Event eventSent );
}
