/*
 * Tests number parsing, extraction and the recipient list on the shared demo session, whose
 * default dial code is "233". parsePhoneNumber gives a number in international form without "+",
 * null for a number on no known route, and throws for malformed text.
 */
package Cydemex.SMSLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhoneNumberTest
{
    static CydemexSMS sms;

    @BeforeClass
    public static void login() throws Exception
    {
        sms = Gateway.login("demo", "demo");
    }

    @Test
    public void parsesEveryFormToInternational() throws Exception
    {
        // Local, national and international forms, with or without a 0 after the dial code, all
        // give the same number. The form is passed as the assertion message so that a failure
        // names it.
        for (String form : new String[] { "0241234567", "241234567", "233241234567", "+233241234567", "00233241234567", "2330241234567", "+2330241234567", "002330241234567" })
            assertEquals(form, "233241234567", sms.parsePhoneNumber(form));

        assertEquals("447123456789", sms.parsePhoneNumber("+447123456789"));
        // This number is well formed but on no route, so the result is null rather than an
        // exception.
        assertNull(sms.parsePhoneNumber("0991234567"));
    }

    @Test(expected = Exception.class)
    public void invalidNumberThrows() throws Exception
    {
        sms.parsePhoneNumber("024-123-4567");
    }

    @Test
    public void defaultDialCodeAppliesToLocalNumbers() throws Exception
    {
        try
        {
            sms.setDefaultDialCode("+44");
            assertEquals("447123456789", sms.parsePhoneNumber("07123456789"));
            // Under default "44", the local form "0241234567" is read as a 44 number, which is on
            // no route, so the result is null.
            assertNull(sms.parsePhoneNumber("0241234567"));
        }
        finally
        {
            // The default is restored because sms is shared by every test in the class.
            sms.setDefaultDialCode("233");
        }
    }

    @Test(expected = Exception.class)
    public void unknownDefaultDialCodeThrows() throws Exception
    {
        sms.setDefaultDialCode("1");
    }

    @Test
    public void extractsNumbersAndRejectsThoseOffRoute() throws Exception
    {
        List<String> rejected = new ArrayList<>();

        assertEquals(Arrays.asList("233241234567", "447123456789"), sms.extractPhoneNumbers("Call 0241234567 or +447123456789, not 0991234567.", rejected));
        // Numbers are returned in international form, in the order they appear. Off-route ones go
        // into rejected exactly as written.
        assertEquals(Arrays.asList("0991234567"), rejected);
    }

    @Test
    public void recipientsAreKeptOncePerNumber() throws Exception
    {
        CydemexSMS s = new CydemexSMS();

        assertTrue(s.addRecipient("0241234567", true));
        // A duplicate in another form and an off-route number both give false and add nothing.
        assertFalse(s.addRecipient("+233241234567"));
        assertFalse(s.addRecipient("0991234567"));
        assertTrue(s.recipientExists("00233241234567"));
        assertEquals(1, s.getRecipientsCount());

        s.deleteRecipient("233241234567");
        assertFalse(s.recipientExists("0241234567"));

        // "bad" and "0991234567" are skipped, so only 2 of the 4 are counted and added.
        assertEquals(2, s.addRecipients(Arrays.asList("0241234567", "bad", "0991234567", "+447123456789"), false));
        assertEquals(2, s.getRecipientsCount());
    }
}
