package Cydemex.SMSLib.Enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an enumerator class for request status codes.
 */
public enum REQSTATUS {
	
	/**
	 * Request succeeded.
	 */
	SUCCESS (1400),
	
	/**
	 * An authentication error has occurred.
	 */
	ERR_AUTH (1401),
	
	/**
	 * An unsupported message type error has occurred. 
	 */
	ERR_MSGTYPE (1402),
	
	/**
	 * The message is missing or invalid.
	 */
	ERR_MESSAGE (1403),
	
	/**
	 * Input destination is invalid. 
	 */
	ERR_DEST (1404),
	
	/**
	 * Input sender is invalid. 
	 */
	ERR_SENDER (1405),
	
	/**
	 * Input delivery report is invalid. 
	 */
	ERR_DLVRPT (1406),
	
	/**
	 * Input Url is invalid.
	 */
	ERR_URL (1407),
	
	/**
	 * Input Values are invalid.
	 */
	ERR_VALUES (1408),
	
	/**
	 * Required values are missing.
	 */
	ERR_MISVAL (1409),
	
	/**
	 * Parameter error.
	 */
	ERR_PARAMETER (1500),
	
	/**
	 * Validation error.
	 */
	ERR_VALIDATION (1501),
	
	/**
	 * The amount of credits currently available on your account are insufficient for your request. 
	 */
	ERR_INSUFF_CREDIT (1502),
	
	/**
	 * An incompatibility with the Web Service has been detected. 
	 */
	ERR_INCOMPAT_API (1503),
	
	/**
	 * A routing error has occurred. 
	 */
	ERR_ROUTING (1504),
	
	/**
	 * Authorization failed. Missing or Invalid Token.
	 */
	ERR_TOKEN (1505),
	
	/**
	 * Request was filtered.
	 */
	ERR_FILTER (1506),
	
	/**
	 * Request failed. 
	 */
	ERR_REQUEST (1507),
	
	/**
	 * Received a null HTTP response.
	 */
	ERR_NULL_RESPONSE (1508),
	
	/**
	 * Unknown error.
	 */
	ERR_UNKNOWN (1509),
	
	/**
	 * A login error has occurred.
	 */
	ERR_LOGIN (1600),
	
	/**
	 * An error detected in given schedule date.
	 */
	ERR_SCHEDDATE (1601),
	
	/**
	 * An error detected in given schedule offset.
	 */
	ERR_SCHEDOFFSET (1602),
	
	/**
	 * Gateway is under maintenance mode.
	 */
	MAINTENANCE_MODE (1801);
	
	/**
	 * Maps each numeric status code, such as 1401, to its constant so that codes received as
	 * integers can be converted.
	 */
	private static final Map<Integer, REQSTATUS> statusFromInt; 
    static
    {
        statusFromInt = new HashMap<Integer, REQSTATUS>();
        for ( REQSTATUS ds : REQSTATUS.values() ) {
        	// Codes are not contiguous: they fall in groups of 14xx, 15xx, 16xx and 1801, so they
        	// cannot be used as an array index.
        	statusFromInt.put( ds._id, ds);
        }
     }
	
	/**
	 * The code passed in the declaration is the value returned by getId and used as the map key.
	 */
	private REQSTATUS(int i) {
		_id = i;
	}
	
	private int _id;
	
	/**
	 * Gets the identifier of the enumerator.
	 * @return Integer position of the enumerator.
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 * Gets the request status enumerator associated with the specified integer value of the enumerator.
	 * An exception will be thrown if the specified integer value is not equal to any of the enumerators which are currently available in this class.
	 * @param id Integer position of the enumerator.
	 * @return {@link Cydemex.SMSLib.Enums.REQSTATUS} enumerator.
	 * @throws Exception
	 */
	public static REQSTATUS fromInt(int id) throws Exception {
		// Unknown codes, for example 1410 or 1510, are rejected rather than mapped to ERR_UNKNOWN.
		REQSTATUS st = statusFromInt.get(id);
		if (st==null)
			throw new Exception("Invalid request status identifier '" + id + "'.");
		return st;
	}
	
	/**
	 * Gets a value indicating whether or not the specified integer value of an enumerator is a valid request status enumerator.
	 * @param id Integer position of the enumerator.
	 * @return True if the specified integer value of an enumerator is a valid request status enumerator; otherwise false.
	 */
	public static boolean exists(int id) {
		// Check without throwing, for use before fromInt when an unknown code should not become an
		// exception.
		REQSTATUS st = statusFromInt.get(id);
		return st != null;
	}
}
