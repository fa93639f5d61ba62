/*
 * Logs in, sends one message to the numbers given and reads back its status and the balance.
 *
 * java -cp target/classes @stubs/client.args examples/SendSms.java <user> <password> <sender> <message> <number>[:<value>,<value>...] ...
 */
import Cydemex.SMSLib.CydemexSMS;
import Cydemex.SMSLib.SMSException;
import Cydemex.SMSLib.Enums.STATUSQUERY;

import java.util.Arrays;
import java.util.List;

public class SendSms
{
    public static void main(String[] args) throws Exception
    {
        // At least five arguments are needed: user, password, sender, message and one number.
        // Usage errors exit with 2, while failures caught below exit with 1.
        if (args.length < 5)
        {
            System.err.println("Usage: SendSms <user> <password> <sender> <message> <number>[:<value>,<value>...] ...");
            System.exit(2);
        }

        try
        {
            CydemexSMS sms = new CydemexSMS();

            sms.setUser(args[0]);
            sms.setPassword(args[1]);
            // The balance is printed here, after login, and again after submit, so the two lines
            // show what the submission cost.
            sms.authenticate();
            System.out.println("Balance: " + sms.getCreditsBalance());

            sms.setSenderId(args[2]);
            sms.setMessage(args[3]);

            for (int i = 4; i < args.length; i++)
            {
                // The limit of 2 splits only at the first colon. For example, "0241234567:Ama,10"
                // gives the number "0241234567" and the values {"Ama", "10"}, which fill the
                // message's {$...} fields in order.
                String[] arg = args[i].split(":", 2);

                if (arg.length > 1)
                    sms.addRecipient(arg[0], arg[1].split(","), true);
                else
                    sms.addRecipient(arg[0], true);

                // The preview is read after the recipient is added, since it is looked up by that
                // recipient's number.
                System.out.println("Preview for " + arg[0] + ": " + sms.getMessagePreview(arg[0]));
            }

            System.out.println("SMS count: " + sms.getSMSCount());

            // The listeners are added before submit so that they see its progress and completion.
            sms.addSubmitProgressListener(evt -> System.out.println("Progress: " + evt.getPercentage() + "%"));
            sms.addSubmitCompletedListener(evt -> System.out.println("Completed with " + evt.getResponse().size() + " row(s)"));

            List<String[]> resp = sms.submit();

            for (String[] row : resp)
                System.out.println("Response: " + Arrays.toString(row));

            // Only a token response can be queried for status. The token is the first cell of the
            // first row; a per-destination reply has nothing to query.
            if (CydemexSMS.isTokenResponse(resp))
                System.out.println("Status: " + sms.getSubmitStatus(resp.get(0)[0], true, STATUSQUERY.ALL));

            System.out.println("Balance: " + sms.getCreditsBalance());
        }
        catch (SMSException ex)
        {
            // SMSException carries the gateway's request status as well as its message.
            System.err.println("SMS error " + ex.getRequestStatus() + ": " + ex.getMessage());
            System.exit(1);
        }
        catch (Exception ex)
        {
            System.err.println("Error: " + ex.getMessage());
            System.exit(1);
        }
    }
}
