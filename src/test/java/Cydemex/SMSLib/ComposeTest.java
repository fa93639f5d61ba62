/*
 * Tests message composition: personalised variables and their values, previews, segment counts,
 * message type lookup by name, and scheduling. The shared sms is logged in once for the class, and
 * most tests build their own CydemexSMS.
 */
package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.MSGTYPE;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComposeTest
{
    static CydemexSMS sms;

    @BeforeClass
    public static void login() throws Exception
    {
        sms = Gateway.login("demo", "demo");
    }

    /**
     * new char[length] is all '\0', so the replace gives length 'x' characters.
     */
    static String text(int length)
    {
        return new String(new char[length]).replace('\0', 'x');
    }

    @Test
    public void personalisedMessageNeedsUniqueVariablesAndMatchingValues() throws Exception
    {
        CydemexSMS s = new CydemexSMS();

        // A variable named twice in one message is refused.
        assertThrows(Exception.class, () -> s.setMessage("Hi {$name}, {$name}"));
        s.setMessage("Hi {$name}, you owe {$amt}");
        assertThrows(Exception.class, () -> s.addRecipient("0241234567", new String[] { "Ama" }, true));
        s.addRecipient("0241234567", new String[] { "Ama", "10" }, true);
        // Once the message has variables, a recipient without values is refused.
        assertThrows(Exception.class, () -> s.addRecipient("0241234568", true));

        // The preview is asked for with "+233241234567" although the recipient was added as
        // "0241234567", so previews match on the parsed number.
        assertEquals("Hi Ama, you owe 10", s.getMessagePreview("+233241234567"));
    }

    @Test
    public void plainMessagePreviewsAsItIs() throws Exception
    {
        CydemexSMS s = new CydemexSMS();

        s.setMessage("Hello");
        s.addRecipient("0241234567", true);

        assertEquals("Hello", s.getMessagePreview("0241234567"));
    }

    @Test
    public void smsCountAtSegmentBoundaries() throws Exception
    {
        // 160 → 1, 161 → 2, 306 → 2 and 307 → 3 show that a single text segment holds 160
        // characters and each concatenated segment holds 153. Unicode already needs two segments
        // at 71.
        assertEquals(1, CydemexSMS.getSMSCount(text(160), MSGTYPE.TEXT));
        assertEquals(2, CydemexSMS.getSMSCount(text(161), MSGTYPE.TEXT));
        assertEquals(2, CydemexSMS.getSMSCount(text(306), MSGTYPE.TEXT));
        assertEquals(3, CydemexSMS.getSMSCount(text(307), MSGTYPE.TEXT));
        assertEquals(2, CydemexSMS.getSMSCount(text(71), MSGTYPE.UNICODE));
    }

    @Test
    public void messageTypeNameMapsToItsOwnId() throws Exception
    {
        // msgtypes is reversed so that a name can only map to its type by matching the entry, not
        // by list position. The finally block restores the order because the static list is shared
        // with other tests.
        Collections.reverse(CydemexSMS.msgtypes);

        try
        {
            sms.setMessageType("Unicode");
            assertEquals(MSGTYPE.UNICODE, sms.getMessageType());
        }
        finally
        {
            Collections.reverse(CydemexSMS.msgtypes);
        }
    }

    @Test
    public void scheduleByOffsetAndByCity() throws Exception
    {
        CydemexSMS s = new CydemexSMS();
        Date date = new Date();

        s.schedule(date, "+05:30");
        s.schedule(date, "-05:00");
        // An offset without a sign is refused.
        assertThrows(Exception.class, () -> s.schedule(date, "5:30"));
        s.schedule(date, "America", "New York");
        // The city lookup stores that city's offset, the same "-05:00" that getTimeZones lists for
        // New York.
        assertEquals("-05:00", s.schedgmtoffset);
        assertThrows(Exception.class, () -> s.schedule(date, "America", "Paris"));
        assertThrows(Exception.class, () -> s.schedule(date, "Nowhere", "New York"));
    }
}
