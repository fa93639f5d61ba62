/*
 * Tests account operations on the local gateway that Gateway starts: login and the settings it
 * loads, the balance after a submit, a submit refused for lack of credit, and a password change.
 * Every test logs in through Gateway.login, and the accounts demo, poor and pwd, with their
 * credits, come from the arguments Gateway passes to the server.
 */
package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.REQSTATUS;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AccountTest
{
    /**
     * Runs call, expects it to throw SMSException, and compares that exception's request status
     * with expected.
     */
    static void assertStatus(REQSTATUS expected, ThrowingRunnable call)
    {
        assertEquals(expected, assertThrows(SMSException.class, call).getRequestStatus());
    }

    @Test
    public void loginLoadsSettingsOnceAndRefusesWrongPassword() throws Exception
    {
        // The login is repeated before the static settings are read, so the lists are checked
        // after a second login.
        Gateway.login("demo", "demo");
        CydemexSMS sms = Gateway.login("demo", "demo");

        assertEquals(Arrays.asList("Text", "Unicode", "Flash Text", "Flash Unicode", "WAP Push"), CydemexSMS.getMessageTypes());
        List<String[]> cities = CydemexSMS.getTimeZones().get("America");
        assertEquals(2, cities.size());
        assertEquals("New York", cities.get(0)[0]);
        assertEquals("-05:00", cities.get(0)[1]);
        assertEquals("233", sms.getDefaultDialCode());
        assertEquals(5, sms.getBatchSubmitMax());

        assertStatus(REQSTATUS.ERR_AUTH, () -> Gateway.login("demo", "wrong"));
    }

    @Test
    public void balanceFallsBySegmentsSent() throws Exception
    {
        CydemexSMS sms = Gateway.login("demo", "demo");
        int before = sms.getCreditsBalance();

        sms.setSenderId("Shop");
        sms.setMessage(new String(new char[161]).replace('\0', 'x'));
        sms.addRecipient("0241234567", true);
        sms.addRecipient("+447123456789", true);
        sms.submit();

        // A 161-character text counts as two segments (see ComposeTest), so two recipients cost 2
        // × 2 = 4 credits.
        assertEquals(before - 4, sms.getCreditsBalance());
    }

    @Test
    public void insufficientCreditsBecomeSMSException() throws Exception
    {
        CydemexSMS sms = Gateway.login("poor", "poor");

        sms.setSenderId("Shop");
        sms.setMessage(new String(new char[161]).replace('\0', 'x'));
        sms.addRecipient("0241234567", true);

        assertStatus(REQSTATUS.ERR_INSUFF_CREDIT, sms::submit);
        // The poor account starts with 1 credit, and the two-segment message would cost 2. The
        // submit is refused and nothing is charged, so the balance stays 1.
        assertEquals(1, sms.getCreditsBalance());
    }

    @Test
    public void changePassword() throws Exception
    {
        CydemexSMS sms = Gateway.login("pwd", "old");

        assertStatus(REQSTATUS.ERR_AUTH, () -> sms.changePassword("wrong", "other"));
        assertTrue(sms.changePassword("old", "new"));
        Gateway.login("pwd", "new");
        // After the change, the new password logs in and the old one is refused.
        assertStatus(REQSTATUS.ERR_AUTH, () -> Gateway.login("pwd", "old"));
    }
}
