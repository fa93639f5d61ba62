/*
 * Checks that the fromInt lookups of MSGTYPE, REQSTATUS and STATUSQUERY throw on codes they don't
 * define, and that REQSTATUS.exists tells a defined code (1502) from an undefined one (1410).
 */
package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.MSGTYPE;
import Cydemex.SMSLib.Enums.REQSTATUS;
import Cydemex.SMSLib.Enums.STATUSQUERY;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnumsTest
{
    @Test
    public void unknownCodesAreRejected()
    {
        assertThrows(Exception.class, () -> MSGTYPE.fromInt(5));
        assertThrows(Exception.class, () -> REQSTATUS.fromInt(1410));
        assertThrows(Exception.class, () -> STATUSQUERY.fromInt(3));
        assertTrue(REQSTATUS.exists(1502));
        assertFalse(REQSTATUS.exists(1410));
    }
}
