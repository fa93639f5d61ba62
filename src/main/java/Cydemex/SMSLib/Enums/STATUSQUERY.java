package Cydemex.SMSLib.Enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an enumerator class for message status query. 
 * Refer to the integral values below. ALL (7) combines 1+2+4 and returns all message statuses.
 *	<ul>
 *          <li>1 = Submitted - Return submitted messages</li>
 *	    <li>2 = Pending - Return pending messages</li>
 *	    <li>4 = Rejected - Return rejected messages</li>
 *	</ul>
 */
public enum STATUSQUERY {
	
	/**
	 * Query only submitted messages.
	 */
	SUBMITTED(1),
	
	/**
	 * Query only pending messages.
	 */
	PENDING(2),
	
	/**
	 * Query only rejected messages.
	 */
	REJECTED(4),
	
	/**
	 * Query submitted, pending and rejected messages.
	 */
	ALL(7);
	
	/**
	 * The values are bit flags: SUBMITTED, PENDING and REJECTED use single bits 1, 2 and 4, and
	 * ALL is 7, their sum.
	 */
	int _id;
	
	STATUSQUERY(int id) {
		_id = id;
	}
	
	/**
	 * Gets STATUSQUERY enum in integer format.
	 * @return Integer representation of the enumerators.
	 */
	public int toInt() {
		// Returns the flag value itself, so 7 means all three statuses.
		return _id;
	}
	
	private static final Map<Integer, STATUSQUERY> STQ; 
    static
    {
        STQ = new HashMap<Integer, STATUSQUERY>();
        for ( STATUSQUERY st : STATUSQUERY.values() ) {
        	// Only the four declared values are keys; other sums of the flags have no entry.
        	STQ.put( st._id, st );
        }
     }
	
    /**
     * Gets the status query enumerator using the provided integer representation.
     * @param id Integer representation of the enumerator.
     * @return {@link STATUSQUERY} enumerator.
     * @throws Exception
     */
	public static STATUSQUERY fromInt(int id) throws Exception {
		// Combinations without a constant of their own, such as 3 or 5, return null and are
		// rejected below.
		STATUSQUERY sq = STQ.get(id);
		if (sq == null)
			throw new Exception("No Status Query enumerator was found with identifier '" + id + "'.");
		return sq;
	}
}
