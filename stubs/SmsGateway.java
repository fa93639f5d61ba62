/*
 * SmsGateway: a stand-in for the SMS gateway server that CydemexSMS talks to, so that the library, its
 * example and its tests run on this machine. It is not the real gateway: it keeps accounts, balances and
 * submissions in memory, written from what CydemexSMS sends and reads, and delivers nothing.
 *
 * Start from the project root, after the library is built:
 *     java -cp target/classes stubs/SmsGateway.java [user:password:credits ...]
 * It writes target/stubs/hosts and target/stubs/gateway.p12; a client JVM started with @stubs/client.args
 * then reaches it under the library's own API host name.
 */
import Cydemex.SMSLib.CydemexSMS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmsGateway
{
    static final String STORE = "target/stubs/gateway.p12";
    static final String STOREPASS = "changeit";
    static final int SUBMITTED = 1, PENDING = 2, REJECTED = 4;

    /**
     * An account: its password, its credits and its submissions by token.
     */
    static class Account
    {
        String password;
        int credits;
        Map<String, List<Dest>> batches = new HashMap<>();
    }

    /**
     * A destination of a submission: its number, its state and the time it is due, in epoch seconds.
     */
    static class Dest
    {
        String number;
        int state;
        long due;

        Dest(String number, int state, long due)
        {
            this.number = number;
            this.state = state;
            this.due = due;
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static String settings;
    static List<String[]> routes = new ArrayList<>(); //{dialcode + network code, total length}
    static Map<String, int[]> msgtypes = new HashMap<>(); //id -> {singlelen, concatlen, charlen}

    public static void main(String[] args) throws Exception
    {
        for (String acc : (args.length > 0 ? args : new String[] { "demo:demo:1000" }))
        {
            String[] p = acc.split(":");
            Account a = new Account();

            a.password = p[1];
            a.credits = Integer.parseInt(p[2]);
            accounts.put(p[0], a);
        }

        String apihost = "api." + new URL(CydemexSMS.getHostUrl()).getHost();
        File dir = new File("target/stubs");

        dir.mkdirs();
        Files.write(Paths.get("target/stubs/hosts"), ("127.0.0.1 localhost " + apihost + "\n").getBytes(StandardCharsets.UTF_8));

        if (!new File(STORE).exists())
        {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
                    "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", STORE,
                    "-storepass", STOREPASS, "-keypass", STOREPASS, "-dname", "CN=" + apihost,
                    "-ext", "SAN=dns:" + apihost, "-validity", "3650").inheritIO().start().waitFor();
        }

        loadSettings(new String(Files.readAllBytes(Paths.get("stubs/settings.xml")), StandardCharsets.UTF_8));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(STORE)) { ks.load(is, STOREPASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", SmsGateway::handle);
        server.start();
        System.out.println("SMS gateway stand-in listening on https://" + apihost + "/ (127.0.0.1:443)");
    }

    /**
     * Keeps the settings with the whitespace between tags removed, and reads its routes and message types.
     */
    static void loadSettings(String xml) throws Exception
    {
        settings = xml.replaceAll(">\\s+<", "><").trim();
        Document dom = parseXml(settings.getBytes(StandardCharsets.UTF_8));
        NodeList countries = dom.getElementsByTagName("country");

        for (int i = 0; i < countries.getLength(); i++)
        {
            Element country = (Element)countries.item(i);
            NodeList netws = country.getElementsByTagName("network");

            for (int j = 0; j < netws.getLength(); j++)
            {
                Element netw = (Element)netws.item(j);
                String dialcode = country.getAttribute("dialcode");

                routes.add(new String[] { dialcode + netw.getAttribute("code"), Integer.toString(dialcode.length() + Integer.parseInt(netw.getAttribute("numlen"))) });
            }
        }

        NodeList types = dom.getElementsByTagName("type");

        for (int i = 0; i < types.getLength(); i++)
        {
            Element t = (Element)types.item(i);
            msgtypes.put(t.getAttribute("id"), new int[] { Integer.parseInt(t.getAttribute("singlelen")), Integer.parseInt(t.getAttribute("concatlen")), Integer.parseInt(t.getAttribute("charlen")) });
        }
    }

    static Document parseXml(byte[] data) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    static Map<String, String> parseForm(String form) throws Exception
    {
        Map<String, String> fields = new HashMap<>();

        if (form == null) return fields;

        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');

            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }

        return fields;
    }

    /**
     * The fields of a multipart form, each part by its name; the part with a filename goes under "zip", one char a
     * byte. The form must end with its closing boundary.
     */
    static Map<String, String> parseMultipart(String ctype, byte[] body) throws Exception
    {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1); //One char a byte, so indexes are byte offsets.
        String delim = "\r\n--" + ctype.substring(ctype.indexOf("boundary=") + 9);
        int end = text.indexOf(delim + "--\r\n");

        if (end < 0) throw new Reply(1500, "The upload is not a complete multipart form.");

        for (int at = text.indexOf(delim); at < end; at = text.indexOf(delim, at + delim.length()))
        {
            int start = text.indexOf("\r\n\r\n", at) + 4;
            String head = text.substring(at + delim.length(), start);
            int name = head.indexOf("name=\"") + 6;
            int length = text.indexOf(delim, start) - start;

            if (head.contains("filename="))
                fields.put("zip", text.substring(start, start + length));
            else
                fields.put(head.substring(name, head.indexOf('"', name)), new String(body, start, length, StandardCharsets.UTF_8));
        }

        return fields;
    }

    /**
     * A gateway error: the reply's status code and its text.
     */
    static class Reply extends Exception
    {
        final int code;

        Reply(int code, String msg)
        {
            super(msg);
            this.code = code;
        }
    }

    static synchronized void handle(HttpExchange ex)
    {
        String reply;

        try
        {
            byte[] body = ex.getRequestBody().readAllBytes();
            String script = ex.getRequestURI().getPath().substring(1);
            Map<String, String> f = script.equals("uploadmsg.php") ? parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body) : parseForm(new String(body, StandardCharsets.UTF_8));

            if (script.equals("changepwd.php"))
            {
                Account a = accounts.get(f.get("login"));

                if (a == null || !a.password.equals(f.get("currpwd")))
                    throw new Reply(1401, "The login or the current password is wrong.");

                a.password = f.get("newpwd");
                reply = "Password changed.";
            }
            else
            {
                Account a = accounts.get(f.get("user"));

                if (a == null || !a.password.equals(f.get("password")))
                    throw new Reply(1401, "Authentication failed.");

                switch (script)
                {
                    case "auth.php": reply = UUID.randomUUID().toString().replace("-", "") + "__^" + settings; break;
                    case "balance.php": reply = Integer.toString(a.credits); break;
                    case "sendsms.php": reply = submitPost(a, f); break;
                    case "uploadmsg.php": reply = submitUpload(a, f); break;
                    case "submitstatus.php": reply = status(a, f); break;
                    default: throw new Reply(1500, "Unknown request " + script + ".");
                }
            }

            reply = "1400@" + reply;
        }
        catch (Reply r)
        {
            reply = r.code + "@" + r.getMessage();
        }
        catch (Exception e)
        {
            reply = "1507@" + e;
        }

        try
        {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);

            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);

            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    static String submitPost(Account a, Map<String, String> f) throws Exception
    {
        String dest = f.getOrDefault("destination", "");
        List<String> dests = dest.isEmpty() ? new ArrayList<>() : Arrays.asList(dest.split(","));
        List<List<String>> values = null;

        if (f.containsKey("values"))
        {
            values = new ArrayList<>();

            for (String group : f.get("values").split("__#", -1))
                values.add(Arrays.asList(group.split("__@", -1)));
        }

        String token = submit(a, f, dests, values);

        if ("1".equals(f.get("stream"))) return token;

        List<String> rows = new ArrayList<>();

        for (Dest d : a.batches.get(token))
            rows.add(d.number + "|" + (d.state == REJECTED ? 1404 : 1400) + "|" + token);

        return String.join(",", rows);
    }

    /**
     * Reads the XML entry of the uploaded zip and handles the batch as a post.
     */
    static String submitUpload(Account a, Map<String, String> f) throws Exception
    {
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(f.getOrDefault("zip", "").getBytes(StandardCharsets.ISO_8859_1)));
        ZipEntry entry;

        while ((entry = zin.getNextEntry()) != null && !entry.getName().endsWith(".xml")) { }

        if (entry == null) throw new Reply(1500, "The uploaded file holds no message.");

        Document dom = parseXml(zin.readAllBytes());
        Element m = (Element)dom.getElementsByTagName("m").item(0);

        f.put("sender", m.getAttribute("s"));
        f.put("type", m.getAttribute("t"));
        f.put("url", m.getAttribute("u"));
        f.put("schedule", m.getAttribute("c"));
        f.put("gmtoffset", m.getAttribute("o"));
        f.put("message", m.getTextContent());

        NodeList ds = dom.getElementsByTagName("d");
        List<String> dests = new ArrayList<>();
        List<List<String>> values = new ArrayList<>();

        if (!Integer.toString(ds.getLength()).equals(f.get("rc")))
            throw new Reply(1408, "The recipients count does not match the uploaded destinations.");

        for (int i = 0; i < ds.getLength(); i++)
        {
            Element d = (Element)ds.item(i);
            NodeList vs = d.getElementsByTagName("v");
            List<String> group = new ArrayList<>();

            for (int j = 0; j < vs.getLength(); j++)
                group.add(vs.item(j).getTextContent());

            dests.add(d.getAttribute("n"));
            values.add(group);
        }

        return submit(a, f, dests, values);
    }

    /**
     * Checks a submission, personalises each destination's text, charges its segments and stores the batch.
     * Returns the batch token.
     */
    static String submit(Account a, Map<String, String> f, List<String> dests, List<List<String>> values) throws Exception
    {
        String sender = f.getOrDefault("sender", ""), message = f.getOrDefault("message", "");
        int[] type = msgtypes.get(f.get("type"));

        if (sender.isEmpty()) throw new Reply(1405, "The sender is missing.");
        if (type == null) throw new Reply(1402, "The message type is not supported.");
        if (message.isEmpty()) throw new Reply(1403, "The message is missing.");
        if (dests.isEmpty()) throw new Reply(1404, "There are no destinations.");

        List<String> vars = CydemexSMS.getVariables(message, false);

        if ((!vars.isEmpty() || values != null) && (values == null || values.size() != dests.size()))
            throw new Reply(1408, "The value groups do not match the destinations.");

        long due = dueTime(f.get("schedule"), f.get("gmtoffset"));
        int state = due > Instant.now().getEpochSecond() ? PENDING : SUBMITTED;
        List<Dest> batch = new ArrayList<>();
        int cost = 0;

        for (int i = 0; i < dests.size(); i++)
        {
            String text = message;

            if (values != null)
            {
                if (values.get(i).size() != vars.size())
                    throw new Reply(1408, "The values for " + dests.get(i) + " do not match the message's fields.");

                for (int j = 0; j < vars.size(); j++)
                    text = text.replace(vars.get(j), values.get(i).get(j));
            }

            if (onRoute(dests.get(i)))
            {
                int len = text.length() * type[2];

                cost += len <= type[0] ? 1 : (len + type[1] - 1) / type[1];
                batch.add(new Dest(dests.get(i), state, due));
            }
            else
                batch.add(new Dest(dests.get(i), REJECTED, 0));
        }

        if (cost > a.credits)
            throw new Reply(1502, "The credits on your account are insufficient for this request.");

        String token = UUID.randomUUID().toString().replace("-", "");

        a.credits -= cost;
        a.batches.put(token, batch);

        return token;
    }

    static boolean onRoute(String number)
    {
        for (String[] route : routes)
            if (number.startsWith(route[0]) && number.length() == Integer.parseInt(route[1]))
                return true;

        return false;
    }

    /**
     * The schedule in epoch seconds (0 without one), read in the GMT offset when one is given, else in this
     * machine's time zone.
     */
    static long dueTime(String schedule, String offset) throws Reply
    {
        if (schedule == null || schedule.isEmpty()) return 0;

        LocalDateTime time;
        ZoneId zone = ZoneId.systemDefault();

        try { time = LocalDateTime.parse(schedule, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
        catch (Exception e) { throw new Reply(1601, "The schedule date is invalid."); }

        try
        {
            if (offset != null && !offset.isEmpty())
                zone = ZoneOffset.of(offset.matches("[+-].*") ? offset : "+" + offset);
        }
        catch (Exception e) { throw new Reply(1602, "The schedule offset is invalid."); }

        return time.atZone(zone).toEpochSecond();
    }

    /**
     * The count of destinations, then for each state in the filter: state|count|numbers (numbers only when
     * ldests is 1). Pending destinations whose time has come are submitted first.
     */
    static String status(Account a, Map<String, String> f) throws Exception
    {
        List<Dest> batch = a.batches.get(f.get("token"));

        if (batch == null) throw new Reply(1408, "The token is not known.");

        int filter = Integer.parseInt(f.getOrDefault("filter", "1"));
        long now = Instant.now().getEpochSecond();
        List<String> groups = new ArrayList<>();

        for (Dest d : batch)
            if (d.state == PENDING && d.due <= now)
                d.state = SUBMITTED;

        for (int state : new int[] { SUBMITTED, PENDING, REJECTED })
        {
            if ((filter & state) == 0) continue;

            List<String> nums = new ArrayList<>();

            for (Dest d : batch)
                if (d.state == state)
                    nums.add(d.number);

            groups.add(state + "|" + nums.size() + "|" + ("1".equals(f.get("ldests")) ? String.join(",", nums) : ""));
        }

        return batch.size() + "&" + String.join("#", groups);
    }
}
