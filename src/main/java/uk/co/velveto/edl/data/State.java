/*
 * Tracks a serializable send state that starts as UNSENT through the package-private constructor
 * and changes only through setState.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;

public class State implements Serializable {

	

	private static final long serialVersionUID = 6872705813570249104L;
	
	private states state;
	
	public enum states {UNSENT, SENDING, SENT, FAILED};
	
	/*Set state to unsent initially */
	State() {
		state = states.UNSENT;
	}
	
	public void setState(states s) {
		state  = s;
	}

	public states getState() {
		return state ;
	}
}
