/*
 * Listener interface with one callback that receives the changed Event.
 */
package uk.co.velveto.edl.data;

public interface EventUpdates
{
	public void eventUpdated(Event event);
}
