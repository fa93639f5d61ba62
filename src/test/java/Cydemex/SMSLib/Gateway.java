/*
 * Gives tests a logged-in CydemexSMS. login calls start, which launches the server only once per
 * test JVM and waits until its port accepts connections, then sets the credentials and
 * authenticates.
 */
package Cydemex.SMSLib;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the gateway stand-in (stubs/SmsGateway.java) once for the test run, with the accounts the
 * tests use, and stops it when the run ends.
 */
final class Gateway
{
    private static Process process;

    static synchronized void start() throws Exception
    {
        // Together with synchronized, this check means repeated or concurrent callers start only
        // one process.
        if (process != null) return;

        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/SmsGateway.java",
                "demo:demo:1000000", "pwd:old:10", "poor:poor:1").redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        // The hook destroys the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

        // Polls every 200 ms for up to 60 seconds, and fails early if the process has already
        // exited.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
        {
            // A successful connection to port 443 means the server is listening. The socket is
            // closed straight away.
            try (Socket s = new Socket("127.0.0.1", 443)) { return; }
            catch (IOException ex)
            {
                if (!process.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("The gateway stand-in did not start: see target/gateway.log.");
            }
        }
    }

    static CydemexSMS login(String user, String password) throws Exception
    {
        start();

        CydemexSMS sms = new CydemexSMS();

        sms.setUser(user);
        sms.setPassword(password);
        sms.authenticate();

        return sms;
    }
}
