package Cydemex.SMSLib.Events;

/**
 * Represents an interface listener class for changing submition progress. 
 * Consuming classes who intend to be notified of a change in total submition percentage should implement this interface and consequently, its method.
 */
public interface SubmitProgressChangedListener {

	/**
	 * Represents the main method of the listener which will be invoked in order to process the information conveyed in the event.
	 * @param evt {@link SubmitProgressChangedEvent} instance containing information about the change.
	 */
	void SubmitProgressChanged(SubmitProgressChangedEvent evt);
}
