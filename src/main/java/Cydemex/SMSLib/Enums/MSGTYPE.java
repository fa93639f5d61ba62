package Cydemex.SMSLib.Enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an enumerator class for SMS message types. 
 * Message type will affect type and length of the to-be-sent SMS message.
 */
public enum MSGTYPE {
	
	/**
	 * Identifies a text message.
	 */
	TEXT(0),
	
	/**
	 * Identifies a Unicode message.
	 */
	UNICODE(1),
	
	/**
	 * Identifies a flash text message.
	 */
	FLASH_TEXT(2),
	
	/**
	 * Identifies a flash Unicode message.
	 */
	FLASH_UNICODE(3),
	
	/**
	 * Identifies a WAP-Push message.
	 */
	WAP_PUSH(4);

	/**
	 * Reverse lookup from numeric id to constant, filled once when the class loads and only read
	 * afterwards.
	 */
	private static final Map<Integer, MSGTYPE> msgTypeFromInt;

	static {
		msgTypeFromInt = new HashMap<Integer, MSGTYPE>();
		for (MSGTYPE ds : MSGTYPE.values()) {
			// Keys come from getId, so two constants with the same code would keep only the one
			// declared last.
			msgTypeFromInt.put(ds.getId(), ds);
		}
	}
	/**
	 * Wire code of the type; the codes run 0 to 4 in declaration order.
	 */
	private int code;

	private MSGTYPE(Integer typecode) {
		this.code = typecode;
	}

	/**
	 * Gets the identifier of the enumerator.
	 * @return Integer position of the enumerator.
	 */
	public int getId() {
		return this.code;
	}

	/**
	 * Gets the message type associated with the specified integer value of the enumerator. 
	 * An exception will be thrown if no enumerator can be found using the specified integer value.
	 * @param i Integer position of the enumerator.
	 * @return {@link Cydemex.SMSLib.Enums.MSGTYPE} enumerator.
	 * @throws Exception
	 */
	public static MSGTYPE fromInt(int i) throws Exception {
		// Any code without a constant, such as 5 or -1, gives null here and leads to the exception
		// below.
		MSGTYPE ds = msgTypeFromInt.get(i);
		if (ds != null) {
			return ds;
		} else {
			throw new Exception("No message type was found for identifier '"
					+ i + "'.");
		}
	}
}
