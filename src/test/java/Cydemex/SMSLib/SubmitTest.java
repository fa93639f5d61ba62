/*
 * Tests submit on the local gateway. A post of up to the batch maximum (5 for demo) answers with
 * one row per destination. A larger or personalised batch answers with a token whose status can be
 * queried. The tests also cover the progress and completion listeners, settings kept through a
 * login inside submit, and scheduling. compose gives each test its own logged-in session with a
 * sender, a message and count recipients.
 */
package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.MSGTYPE;
import Cydemex.SMSLib.Enums.STATUSQUERY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitTest
{
    static CydemexSMS compose(String message, int count) throws Exception
    {
        CydemexSMS sms = Gateway.login("demo", "demo");

        sms.setSenderId("Shop");
        sms.setMessage(message);

        for (int i = 0; i < count; i++)
            sms.addRecipient("0241234" + (100 + i), true);

        return sms;
    }

    @Test
    public void postBelowBatchMaxReturnsARowPerDestination() throws Exception
    {
        CydemexSMS sms = compose("Hello", 3);
        List<Integer> progress = new ArrayList<>();
        List<List<String[]>> completed = new ArrayList<>();

        sms.addSubmitProgressListener(evt -> progress.add((int)evt.getPercentage()));
        sms.addSubmitCompletedListener(evt -> completed.add(evt.getResponse()));
        List<String[]> resp = sms.submit();

        assertFalse(CydemexSMS.isTokenResponse(resp));
        assertEquals(3, resp.size());
        for (String[] row : resp)
            assertEquals(Arrays.asList("1400", resp.get(0)[2]), Arrays.asList(row[1], row[2]));
        // As a set, the row numbers must equal the recipients.
        assertEquals(new HashSet<>(Arrays.asList(sms.getRecipients())), new HashSet<>(Arrays.asList(resp.get(0)[0], resp.get(1)[0], resp.get(2)[0])));

        // Progress must rise strictly at each event and end at 100.
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        assertEquals(100, (int)progress.get(progress.size() - 1));
        // The completion listener receives the very list that submit returns.
        assertSame(resp, completed.get(0));
    }

    @Test
    public void postAboveBatchMaxOrPersonalisedReturnsAToken() throws Exception
    {
        // Six recipients exceed the batch maximum of 5, so the answer is a token.
        CydemexSMS sms = compose("Hello", 6);
        List<String[]> resp = sms.submit();

        assertTrue(CydemexSMS.isTokenResponse(resp));
        // Without the number list, each group comes back as its count in a single string: 6
        // submitted and 0 rejected.
        Map<STATUSQUERY, List<String>> status = sms.getSubmitStatus(resp.get(0)[0], STATUSQUERY.REJECTED);
        assertEquals(Arrays.asList("6"), status.get(STATUSQUERY.SUBMITTED));
        assertEquals(Arrays.asList("0"), status.get(STATUSQUERY.REJECTED));

        // A personalised message gets a token even with a single recipient.
        sms = compose("Hi {$name}", 0);
        sms.addRecipient("0241234567", new String[] { "Ama" }, true);
        assertTrue(CydemexSMS.isTokenResponse(sms.submit()));
    }

    @Test
    public void uploadReturnsATokenWhoseStatusListsEveryDestination() throws Exception
    {
        CydemexSMS sms = compose("Hello", 10);
        List<String[]> resp = sms.submit();

        assertTrue(CydemexSMS.isTokenResponse(resp));
        // With true, each group lists its numbers rather than a count. Every recipient must be in
        // SUBMITTED.
        Map<STATUSQUERY, List<String>> status = sms.getSubmitStatus(resp.get(0)[0], true, STATUSQUERY.ALL);
        assertEquals(new HashSet<>(Arrays.asList(sms.getRecipients())), new HashSet<>(status.get(STATUSQUERY.SUBMITTED)));
        // Groups with no destinations come back as empty lists.
        assertEquals(Collections.emptyList(), status.get(STATUSQUERY.PENDING));
        assertEquals(Collections.emptyList(), status.get(STATUSQUERY.REJECTED));
    }

    @Test
    public void senderAndTypeSetBeforeTheLoginInSubmitAreKept() throws Exception
    {
        Gateway.login("demo", "demo"); //Loads the routes that addRecipient needs.
        CydemexSMS sms = new CydemexSMS();

        sms.setUser("demo");
        sms.setPassword("demo");
        sms.setSenderId("Shop");
        sms.setMessageType(MSGTYPE.UNICODE);
        sms.setMessage("Hello");
        sms.addRecipient("0241234567", true);
        // authenticate is never called, so the login happens inside submit. The check below shows
        // the sender and type set before it are kept.
        sms.submit();

        assertEquals(Arrays.asList("Shop", MSGTYPE.UNICODE), Arrays.asList(sms.getSenderId(), sms.getMessageType()));
    }

    @Test
    public void scheduledSubmissionReadsPending() throws Exception
    {
        CydemexSMS sms = compose("Later", 2);

        // The schedule is one day ahead (86 400 000 ms) at offset +00:00, so both destinations are
        // still pending when queried.
        sms.schedule(new Date(System.currentTimeMillis() + 86400000L), "+00:00");
        List<String[]> resp = sms.submit();

        Map<STATUSQUERY, List<String>> status = sms.getSubmitStatus(resp.get(0)[0], STATUSQUERY.PENDING);
        assertEquals(Arrays.asList("2"), status.get(STATUSQUERY.PENDING));
        assertEquals(Arrays.asList("0"), status.get(STATUSQUERY.SUBMITTED));
    }
}
