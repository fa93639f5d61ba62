package Cydemex.SMSLib.Events;

import java.util.EventObject;
import java.util.List;

/**
 * Represents an event for completion of submit process. 
 * This class provides event publishers the ability to notify their consumers of accomplished submition. 
 * The event will also be provided with the server response containing data caught from the gateway.
 */
public class SubmitCompletedEvent extends EventObject {
	
	/**
	 * The list is kept as passed, with no copy or null check, so the caller and every listener
	 * share the same object.
	 */
	List<String[]> _resp = null;

	/**
	 * Initializes a new instance of SubmitCompletedEvent class using individuals parameters.
	 * @param source Reference to the publisher of this event.
	 * @param resp Server response data.
	 */
	public SubmitCompletedEvent(Object source, List<String[]> resp) {
		super(source);
		_resp = resp;
	}
	
	/**
	 * Gets the server response.
	 * @return Server response data.
	 */
	public List<String[]> getResponse() {
		// May be null when the event was built with a null response.
		return _resp;
	}
}
