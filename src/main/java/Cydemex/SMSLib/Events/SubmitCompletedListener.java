package Cydemex.SMSLib.Events;

/**
 * Represents an interface listener class for completed submition. 
 * Listeners must implement the method of this interface and are committed to receive and process the event when submition is done.
 */
public interface SubmitCompletedListener {

	/**
	 * Represents the main method of the listener which will be invoked in order to process the information contained in the event.
	 * @param evt SubmitCompletedEvent instance.
	 */
	void SubmitCompleted(SubmitCompletedEvent evt);
}
