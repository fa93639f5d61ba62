package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.REQSTATUS;

/**
 * Internal exception description class. 
 * Provides a base exception class for SMS exceptions with support of request status.
 */
public class SMSException extends Exception {
	
	/**
	 * {@link Cydemex.SMSLib.Enums.REQSTATUS} enumerator.
	 */
	REQSTATUS status;
	
	/**
	 * Initializes a new instance of SMSException class. SMSException will have the request
	 * status 'ERR_UNKNOWN'.
	 * @param msg Exception message.
	 */
	public SMSException(String msg) {
		super(msg);
		// No status was supplied, so ERR_UNKNOWN is used and getRequestStatus never returns null
		// from this constructor.
		status = REQSTATUS.ERR_UNKNOWN;
	}
	
	/**
	 * Initializes a new instance of SMSException class using individual exception parameters.
	 * @param msg Exception message.
	 * @param st Request status.
	 */
	public SMSException(String msg, REQSTATUS st) {
		super(msg);
		// The status is stored as given; a null argument yields a null request status.
		status = st;
	}
	
	/**
	 * Initializes a new instance of SMSException class using an existing SMSException instance.
	 * @param ex {@link SMSException} instance.
	 */	
	public SMSException(SMSException ex) {
		// Copies only the message and status; the cause and stack trace of ex are not carried
		// over.
		super(ex.getMessage());
		status = ex.getRequestStatus();
	}
	
	/**
	 * Gets the {@link Cydemex.SMSLib.Enums.REQSTATUS} enumerator.
	 * @return {@link Cydemex.SMSLib.Enums.REQSTATUS} enumerator.
	 */
	public REQSTATUS getRequestStatus() {
		return status;
	}
}
