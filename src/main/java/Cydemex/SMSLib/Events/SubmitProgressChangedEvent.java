package Cydemex.SMSLib.Events;

import java.util.EventObject;

/**
 * Represents an event class for change of submition percentage. 
 * This event can be helpful when publishers or consumers need to notify each other that a percentage change in submit progress has occurred.
 */
public class SubmitProgressChangedEvent extends EventObject {
	
	/**
	 * A short holds the percentage; nothing here limits it to the range 0 to 100.
	 */
	short _perc;

	/**
	 * Represents the primary constructor using individual parameters.
	 * @param source Reference to the source which publishes the event.
	 * @param perc Submition process percentage.
	 */
	public SubmitProgressChangedEvent(Object source, short perc) {
		super(source);
		// Stored without validation; the publisher must supply a meaningful value.
		this._perc = perc;
	}

	/**
	 * Gets the current progress percentage.
	 * @return Percentage value.
	 */
	public short getPercentage() {
		return _perc;
	}
	
}
