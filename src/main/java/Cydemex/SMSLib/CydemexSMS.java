package Cydemex.SMSLib;

import Cydemex.SMSLib.Enums.MSGTYPE;
import Cydemex.SMSLib.Enums.REQSTATUS;
import Cydemex.SMSLib.Enums.STATUSQUERY;
import Cydemex.SMSLib.Events.SubmitCompletedEvent;
import Cydemex.SMSLib.Events.SubmitCompletedListener;
import Cydemex.SMSLib.Events.SubmitProgressChangedEvent;
import Cydemex.SMSLib.Events.SubmitProgressChangedListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CydemexSMS composes and submits SMS messages. Set the account login parameters, the message and its recipients,
 * then call submit(). The same object can be used to send more than one SMS.
 */
public class CydemexSMS
{
    /**
     * Script names are kept as hex text and passed through decodeString just before each request
     * URL is built.
     */
    static final String scriptsubmit = encodeString("sendsms.php");
    static final String scriptbalance = encodeString("balance.php");
    static final String scriptauth = encodeString("auth.php");
    static final String scriptcreditslog = encodeString("creditslog.php");
    static final String scriptstatus = encodeString("submitstatus.php");
    static final String scriptuploadmsg = encodeString("uploadmsg.php");
    static final String scriptsendpwd = encodeString("sendpwd.php");
    static final String scriptchangepwd = encodeString("changepwd.php");
    static final String apiversion = "2015.10.2.1";
    static final String resp_separator = "@"; //This is the delimiter that separates the response type and response data.
    static final String ENCODING = "UTF-8";
    static String urlscheme = "https://";
    static String host = "smsonlinegh.com";
    /**
     * Both URLs are computed once from urlscheme and host at class load. A later change to
     * urlscheme does not reach these two fields, but getApiUrl and getHostUrl rebuild the URL on
     * every call.
     */
    static String hosturl = getFormattedHostUrl();
    static String apiurl = getFormattedApiUrl();
    /**
     * Kept hex-encoded like the script names and decoded each time a Matcher is built. The group
     * after the first letter is optional, so a one-letter variable such as {$a} also matches.
     */
    static String vpat = encodeString("\\{\\$[a-zA-Z]([a-zA-Z0-9_]+)?\\}"); //Variable pattern for personalisation, for example {$name}.
    /**
     * Separates the value groups of different recipients in the "values" request field. PSNDVALSEP
     * separates the values inside one group.
     */
    public final String PSNDRECPTSEP = "__#";
    public final String PSNDVALSEP = "__@";
    /**
     * Static, so setDefaultDialCode on one instance changes parsing for every instance. It is also
     * overwritten by the defroute setting on each authentication.
     */
    static String DEFDIALCODE = ""; //This is the default dial code for destinations without country code for its format.
    /**
     * submit() uploads a zipped file once the recipient count reaches this value. It stays 0 until
     * settings have loaded, and a count is never below 0, so before then every submit goes through
     * submitFile.
     */
    static int UPLOADSIZE; //The number of destinations for a submission that requires a file upload.
    /**
     * Holds region, city and offset in that order. Filled by setSettings, where the offset is only
     * set when that region and city also appear in the timezones list.
     */
    static String[] DEFTIMEZONE;
    /**
     * Only the default until setSettings replaces it. Above this count submitPost asks for a
     * streamed (token) response.
     */
    static int submitmax = 100; //The maximmum number of recipients that may be posted in a batch
    static String[] networkcodes = null;
    final static int ALPHANUMERIC_SDRID_MAXLEN = 11;
    final static int NUMERIC_SDRID_MAXLEN = 18;
    final static String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss"; //Format of Date and Time.
    List listeners = null;
    List splisteners = null;
    /**
     * A value of null means the recipient was added without personalisation values. Keys are
     * always numbers already converted by parsePhoneNumber.
     */
    HashMap<String, String[]> recpts; //Phone number and personalization values.
    String wpushurl, message;
    MSGTYPE msgtype;
    boolean msgtypeset = false; //The caller has chosen the message type, so the settings' default does not replace it.
    String sender, user, password, sesskey;
    Date schedate;
    String schedgmtoffset; //Use this to schedule the message in a different location (in another time zone).
    boolean authed = false, stream = false;

    static List<String[]> msgtypes = null;
    /**
     * Keyed by the array {name, dialcode, localmaxlen}. Arrays use identity equality, so lookups
     * always iterate the entries and never call get. setSettings clears it on each login.
     */
    static HashMap<String[], List<String[]>> routes = new HashMap<>();
    static Map<String, List<String[]>> timezones = new HashMap<>();



    //<editor-fold defaultstate="collapsed" desc="initializations">
    static
    {
        msgtypes = new ArrayList<>();
    }
    //</editor-fold>
    
    /**
     * Initializes a new instance of CydemexSMS class
     */
    public CydemexSMS()
    {
        authed = false; message = ""; sender = ""; user = ""; password = ""; sesskey = "";
        schedate = null; wpushurl = ""; msgtype = MSGTYPE.TEXT; recpts = new HashMap<>();
        listeners = new ArrayList<>();
        splisteners = new ArrayList<>();
    }



    //<editor-fold defaultstate="collapsed" desc="event handlers">
    /**
     * An event that occurs when SMS submission is completed. For example, when
     * the message has been submitted to the API server successfully.
     *
     * @param scl The event listener to be added.
     * @throws java.lang.Exception
     */
    public synchronized void addSubmitCompletedListener(SubmitCompletedListener scl) throws Exception
    {
        if (scl == null)
            throw new Exception("Cannot add a null event listener for SMS completion.");
        
        listeners.add(scl);
    }

    /**
     * Removes an event listener that is listening for the completion of SMS
     * submission.
     * @param scl The event listener to be removed.
     */
    public synchronized void removeSubmitCompletedListener(SubmitCompletedListener scl)
    {
        listeners.remove(scl);
    }

    /**
     * Listeners run on the submitting thread, one after another and in the order they were added.
     * An exception from a listener escapes out of submit().
     */
    private synchronized void fireSubmitCompletedEvent(List<String[]> resp)
    {
        SubmitCompletedEvent sce = new SubmitCompletedEvent(this, resp);
        Iterator it = listeners.iterator();
        
        while (it.hasNext())
        {
            ((SubmitCompletedListener)it.next()).SubmitCompleted(sce);
        }
    }

    /**
     * An event that occurs when the progress of SMS submission has changed. For
     * example, when the message has just started posting to the API server.
     *
     * @param spl The event listener to be added.
     * @throws java.lang.Exception
     */
    public synchronized void addSubmitProgressListener(SubmitProgressChangedListener spl) throws Exception
    {
        if (spl == null)
            throw new Exception("Cannot add null event listener for SMS submission progress.");

        splisteners.add(spl);
    }

    /**
     * Removes an event listener that is listening for the SMS submission
     * progress.
     * @param spl The event listener to be removed.
     */
    public synchronized void removeSubmitProgressListener(SubmitProgressChangedListener spl)
    {
        splisteners.remove(spl);
    }

    private synchronized void fireSubmitProgressEvent(int perc)
    {
        // The caller's int is cut to short. Callers only pass values from 0 to 100.
        SubmitProgressChangedEvent spe = new SubmitProgressChangedEvent(this, (short)perc);
        Iterator it = splisteners.iterator();

        while (it.hasNext())
            ((SubmitProgressChangedListener)it.next()).SubmitProgressChanged(spe);
    }
    //</editor-fold>
    
    /**
     * Gets the maximum number of destinations that can be posted in a single
     * batch submission.
     * @return This value is loaded from the server settings.
     */
    public int getBatchSubmitMax() { return submitmax; }
    
    /**
     * Removes all destinations and clears the SMS message.
     */
    public void reset()
    {
        clearRecipients();
        message = "";
    }

    /**
     * Checks whether or not the SMS is personalized.
     * @return If the message is not empty and can be personalized, then true, otherwise false.
     */
    public boolean isPersonalised()
    {
        // A message with variables counts as personalised even if no recipient has values yet.
        return message != null && !message.isEmpty() && getVariablesCount() > 0;
    }

    /**
     * Makes a preview of the message for a destination number. If the message cannot be personalised the original content of the message will be returned.
     * @param phonenum The destination phone number.
     * @return A string with personalized characters. the original message, variables and all if cannot be personalised.
     * @throws Exception
     */
    public String getMessagePreview(String phonenum) throws Exception
    {
        String psndmsg;
        String[] values;
        
        String convnum = parsePhoneNumber(phonenum);
        
        if (convnum != null && !convnum.isEmpty())
        {
            if (recptExists(convnum))
            {
                // A recipient added without values cannot be personalised, so the message is returned
                // as it is.
                if ((values = recpts.get(convnum)) == null) return message;

                List<String> vars = getVariables(message, false);

                // A message without variables is returned unchanged.
                if (vars.isEmpty()) return (message == null ? "" : message);
                
                if (values.length == vars.size()) //The count of variables and value must be equal.
                {
                    psndmsg = message;
                    
                    // Variables are replaced in the order they appear, with values taken in the
                    // same order. setMessage rejects duplicate variables, so each replace hits
                    // exactly one placeholder.
                    for (int i = 0; i < vars.size(); i++)
                        psndmsg = psndmsg.replace(vars.get(i), values[i]);
                }
                else //The number of values and variables are not equal.
                    throw new Exception("The number of variables in the message does not match the number of values for personalisation.");
            }
            else
                throw new Exception(String.format("'%s' does not exist in the destinations list.", convnum));
        }
        else
            throw new Exception("Invalid phone number for previewing message.");
            
        return psndmsg;
    }

    private boolean recptExists(String phonenum)
    {
        return recpts.containsKey(phonenum);
    }

    /**
     * Checks if a phone number is considered to exist in the destinations list.
     * @param phonenum The phone number to check for existence in the destinations list of this SMS.
     * @return True if the phone number exists in the destinations list. False if it does not exist or the phone number is invalid.
     * @throws Exception
     */
    public boolean recipientExists(String phonenum) throws Exception
    {
        if (phonenum == null || phonenum.isEmpty())
            throw new Exception("Invalid reference to phonne number to check for existence in destinations list.");

        try
        {
            String convnum = parsePhoneNumber(phonenum);

            if (convnum != null && !convnum.isEmpty())
                return recptExists(convnum);
            else
                return false;
        }
        catch (Exception ex)
        {
            // Any parse error, such as routes not yet loaded, is reported as "not present" instead
            // of being thrown.
            return false; //Exception messages not shown because of return options.
        }
    }

    /**
     * Deletes the data for the specified phone number from the destinations list.
     * @param phonenum The phone number of the destination to be removed from the list.
     */
    public void deleteRecipient(String phonenum)
    {
        if (phonenum == null || phonenum.isEmpty()) return;

        try
        {
            String convnum = parsePhoneNumber(phonenum);

            // Only a recognised number can match a key, because keys are stored in parsed form.
            // Parse failures are swallowed, so deleting an invalid number does nothing.
            if (!recptExists(convnum)) return;

            recpts.remove(convnum);
        }
        catch (Exception ex) { }
    }

    
    /**
     * Gets the message that is to be populated to all recipients.
     * @return The text message.
     */
    public String getMessage() { return message; }

    /**
     * Gets the SMS message type.
     * @return MessageType enumeration value.
     */
    public MSGTYPE getMessageType() { return msgtype; }

    /**
     * Schedules the SMS for sending at a later time. Setting the date to null
     * will nullify the scheduled date.
     * @param datetime The date and time (local) for scheduling.
     */
    public void schedule(Date datetime)
    {
        schedate = datetime;
        // An empty offset means the time is read as local, and getSubmitRequestString then leaves
        // out gmtoffset.
        schedgmtoffset = "";
    }

    /**
     * Schedules the SMS for sending at a later time in the specified time zone.
     * @param datetime The date and time in the specified time zone.
     * @param gmtoffset The GMT offset for the specified date and time.
     * @throws Exception
     */
    public void schedule(Date datetime, String gmtoffset) throws Exception
    {
        if (datetime == null)
            throw new Exception("Invalid date and time specifier for scheduling message.");
        
        // The sign and the anchors apply to every alternative, so find() matches only the whole
        // string.
        Pattern pat = Pattern.compile("^(\\+|-)(([0][0-9]:[0-5][0-9])|([1][0-2]:[0-5][0-9])|(13:00))$");
        
        if (!pat.matcher(gmtoffset).find())
            throw new Exception(String.format("The specified time zone offset '%s' is invalid or not in the correct format.", gmtoffset));
        
        schedate = datetime;
        schedgmtoffset = gmtoffset;
    }
    
    /**
     * Schedules the SMS for sending in the time zone of the specified region and city.
     * @param datetime The date and time in the specified time zone.
     * @param tzregion The region in which the time zone is located.
     * @param tzcity The city for the specified date and time.
     * @throws Exception
     */
    public void schedule(Date datetime, String tzregion, String tzcity) throws Exception
    {
        if (datetime == null)
            throw new Exception("Invalid date and time specifier for scheduling message.");
        
        if (tzregion == null || tzregion.isEmpty() || tzcity == null || tzcity.isEmpty())
            throw new Exception("Invalid reference to time zone region and or city for for identifying GMT offset for scheduling message.");

        boolean tzfound = false;
        
        // Region names are compared exactly. Both stored region and city names already have "_"
        // replaced by spaces in setSettings, so callers must pass names with spaces.
        for (Map.Entry<String, List<String[]>> region : timezones.entrySet())
        {
            if (region.getKey().equals(tzregion))
            {
                List<String[]> cities = region.getValue();
                
                for (int i = 0; i < cities.size(); i++)
                {
                    if (cities.get(i)[0].replace("_", " ").equals(tzcity))
                    {
                        schedgmtoffset = cities.get(i)[1];
                        tzfound = true;
                        break;
                    }
                }
                
                // Stops after the first region with a matching name, whether or not the city was
                // found in it.
                break;
            }
        }

        if (!tzfound)
            throw new Exception(String.format("'%s' and '%s' are invalid region and city combination for identifying time zone offset.", tzregion, tzcity));

        // The date is assigned only after a matching offset is found, so a failed lookup leaves
        // any earlier schedule as it was.
        schedate = datetime;
    }

    /**
     * Adds the specified phone number to your destinations list.
     * @param phonenum The destination phone number.
     * @return True when the destination was added successfully, otherwise false.
     * @throws java.lang.Exception
     * 
     */
    public boolean addRecipient(String phonenum) throws Exception
    {
        return addRecipient(phonenum, false);
    }

    /**
     * Adds the specified phone number to your destinations list.
     * @param phonenum The phone number of the recipient.
     * @param throwex If set to true, errors that occur while adding the destination will throw exceptions.
     * @return True when the destination was added successfully, otherwise false.
     * @throws java.lang.Exception
     * 
     */
    public boolean addRecipient(String phonenum, boolean throwex) throws Exception
    {
        if (phonenum == null || phonenum.isEmpty())
        {
            if (throwex)
                throw new Exception("Invalid argument for adding SMS recipient. Value cannot be empty.");
            else
                return false;
        }
        
        if (getVariablesCount() > 0) //A personalised message needs values for each recipient.
        {
            if (throwex)
                throw new Exception(String.format("The message has personalisation variables, so values are needed for destination '%s'.", phonenum));
            else
                return false;
        }
        
        try
        {
            String convnum = parsePhoneNumber(phonenum);
            
            if (convnum == null || convnum.isEmpty())
            {
                if (throwex)
                    throw new Exception("The destination '" + phonenum + "' was not identified to be a valid for your SMS routes.");
                else
                    return false;
            }

            // A duplicate keeps its existing value array. A personalised recipient is not reset to
            // null by adding it again without values.
            if (!recptExists(convnum)) //Do nothing when recipient already exists.
                recpts.put(convnum, null);
            else
                return false; //The destination exists. So no new value was added.
        }
        catch (Exception ex)
        {
            if (throwex)
            {
                throw ex;
            }
            else
                return false;
        }

        return true;
    }

    /**
     * Adds a recipient for SMS having personalised values. Once the first
     * destination is added with values, all other destinations must have the
     * same number of values. The message must also contain the same number of
     * personalisation variables.
     * @param phonenum The phone number of the recipient.
     * @param vals The values to be populated in the personalisation fields.
     * @return True when the destination was added successfully, otherwise false.
     * @throws java.lang.Exception
     */
    public boolean addRecipient(String phonenum, String[] vals) throws Exception
    {
        return addRecipient(phonenum, vals, false);
    }
    
    /**
     * Adds a recipient for SMS having personalised values. Once the first
     * destination is added with values, all other destinations must have the
     * same number of values. The message must also contain the same number of
     * personalisation variables.
     * @param phonenum The phone number of the recipient.
     * @param values The values to be populated in the personalisation fields.
     * @param throwex If set to true, errors that occur while adding the destination will throw exceptions.
     * @return True when the destination was added successfully, otherwise false.
     * @throws java.lang.Exception
     */
    public boolean addRecipient(String phonenum, String[] values, boolean throwex) throws Exception
    {
        if (!isValidPhoneNumber(phonenum))
        {
            if (throwex)
                throw new Exception("Cannot add recipient: The specified phone number is invalid.");
            else
                return false;
        }

        // "&&" binds tighter than "||", so this reads as (values non-empty and message null) or
        // message empty. A null message with empty values reaches isEmpty() and throws
        // NullPointerException. Also, values.length is read before any null check.
        if (values.length > 0 && message == null || message.isEmpty())
            throw new Exception("No message has been set for adding personalised destination.");
        
        int varscount = getVariablesCount();
        
        // Without variables in the message, the values are ignored and the number is added
        // plainly.
        if (varscount == 0) return addRecipient(phonenum, throwex); //Personalization does not apply.
        
        if (varscount != values.length) //Variables and Values mismatch.
        {
            if (throwex)
                throw new Exception(String.format("The number of variables in the message is not equal to the number of value parameters for destination '%s'.", phonenum));
            else
                return false;
        }
        
        try
        {
            String convnum = parsePhoneNumber(phonenum);

            if (convnum != null && !convnum.isEmpty())
            {
                String[] str = new String[values.length];

                for (int i = 0; i < values.length; i++)
                {
                    // A null or empty value rejects the whole recipient. Nothing is stored until
                    // every value has passed.
                    if (values[i] != null && !values[i].isEmpty())
                        str[i] = values[i];
                    else
                        if (throwex)
                            throw new Exception(String.format("Value at position %d is invalid for destination '%s'.", (i + 1), phonenum));
                        else
                            return false;
                }

                // Unlike the plain overload, this replaces the values of an existing recipient.
                recpts.put(convnum, str);
            }
            else
            {
                if (throwex)
                    throw new Exception(String.format("'%s' is invalid destination or not allowed on your routes.", phonenum));
                else
                    return false;
            }
        }
        catch (Exception ex)
        {
            if (throwex)
                throw ex;
            else
                return false;
        }
        
        return true;
    }

    /**
     * Adds a list of destinations to your SMS message.
     * @param numbers The list of destination phone numbers.
     * @param throwex If set to true, errors that occur while adding each destination in the list will throw exceptions or not depending on the specified value.
     * @return The number of destinations successfully added.
     * @throws java.lang.Exception
     */
    public int addRecipients(List<String> numbers, boolean throwex) throws Exception
    {
        if (numbers == null)
            throw new Exception("Invalid reference to list of recipients to be added.");
        
        int addcount = 0;

        // With throwex false, a bad entry is only skipped. With throwex true, the first bad entry
        // stops the loop, but the earlier entries stay added.
        for (int i = 0; i < numbers.size(); i++)
            if (addRecipient(numbers.get(i), throwex))
                addcount++;

        return addcount;
    }

    /**
     * Gets the phone numbers of destinations connected to your SMS message.
     * @return A vector of destinations numbers added to this object.
     */
    public String[] getRecipients()
    {
        return recpts.keySet().toArray(new String[recpts.size()]);
    }

    /**
     * Checks whether or not the specified phone number is considered a valid one and can be added to THIS object.
     * @param phonenum The phone number to be checked for validity for sending SMS.
     * @param onroutes If set to true then only allowed phone numbers will return as valid.
     * @return True when the phone number is valid, otherwise false.
     */
    public boolean isValidPhoneNumber(String phonenum, boolean onroutes)
    {
        if (!isValidPhoneNumber(phonenum)) return false;
        if (!onroutes) return true;

        try
        {
            String convnum = parsePhoneNumber(phonenum);
            // Any non-empty result means some loaded route accepted the number.
            return convnum != null && !convnum.isEmpty();
        }
        catch (Exception ex) { return false; }
    }

    /**
     * Checks if a phone number is valid for sending SMS.
     * @param phonenum The phone number to be checked.
     * @return True if the specified number is a valid phone number, otherwise false.
     */
    public static boolean isValidPhoneNumber(String phonenum)
    {
        // Accepts 8 to 15 digits with an optional leading "+" and nothing else. Spaces or dashes
        // make the number invalid, even though parsePhoneNumber would strip them later. A null
        // number throws NullPointerException inside the matcher.
        Pattern pat = Pattern.compile("^\\+?[0-9]{8,15}$");
        return pat.matcher(phonenum).find();
    }

    /**
     * Returns false only when the number carries an international prefix ("+", "00" or "+00")
     * followed by a different dial code. Numbers without a prefix always pass, and the network
     * checks that follow decide for them.
     */
    private static boolean routeApplies(String[] route, String phonenum)
    {
        String dialcode = route[1];
        
        if (phonenum.substring(0, 1).equals("+") && !phonenum.substring(1, dialcode.length() + 1).equals(dialcode))
            return false;
        else if (phonenum.substring(0, 2).equals("00") && !phonenum.substring(2, dialcode.length() + 2).equals(dialcode))
            return false;
        else if (phonenum.substring(0, 3).equals("+00") && !phonenum.substring(3, dialcode.length() + 3).equals(dialcode))
            return false;
        
        return true;
    }
    
    /**
     * Gets the international phone number for the specified local or alternative format.
     * @param phonenum The phone number to be parsed to international format.
     * @return The International number formatted phone number.
     * @throws java.lang.Exception
     */
    public String parsePhoneNumber(String phonenum) throws Exception //This function will parse the phone number to an international format and allowed on the user's routes.
    {
        if (phonenum == null || phonenum.isEmpty())
            throw new Exception("Invalid reference for parsing phone number.");
        
        if (routes == null || routes.isEmpty())
            throw new Exception("No routes have been loaded from your account. You must Please connect to the SMS server for your routes to be loaded.");
        
        String number = phonenum;
        
        if (!isValidPhoneNumber(number))
            throw new Exception(String.format("'%s' was not identified to be a valid phone number.", number));

        // After this step the number has no "+", so the checks below that look for a "+" never
        // match the cleaned string. An input with a leading "+" therefore ends up on the
        // bare-digit checks.
        number = number.replaceAll("[^\\d]", ""); //Remove the non numbers.
        
        // Routes are tried in HashMap order and the first match wins. If two routes accept the
        // same number, which one is used is not fixed.
        for (Map.Entry<String[], List<String[]>> route: routes.entrySet())
        {
            String[] country = route.getKey();
            String dialcode = country[1];
            List<String[]> networks = route.getValue();
            
            if (!routeApplies(country, number)) continue;
            
            for (int i = 0; i < networks.size(); i++)
            {
                String[] netw = networks.get(i);
                String netwid = netw[0];
                
                // Example with a route of dial code "44", network code "7" and numlen 10:
                // "447123456789" has length 2 + 10 = 12 and is returned as it is.
                if (number.substring(0, dialcode.length() + netwid.length()).equals(dialcode + netwid))
                    if (number.length() == dialcode.length() + Integer.parseInt(netw[1])) //Numbers in international format w/o +
                        return number;

                // With the same example route, "4407123456789" (an extra 0 after the dial code)
                // becomes "447123456789".
                if (number.substring(0, dialcode.length() + netwid.length() + 1).equals(dialcode + "0" + netwid))
                    if (number.length() == dialcode.length() + 1 + Integer.parseInt(netw[1])) //Numbers in international format with additional 0
                        return (dialcode + number.substring(dialcode.length() + 1));
                
                if (number.substring(0, dialcode.length() + netwid.length() + 1).equals("+" + dialcode + netwid))
                    if (number.length() == dialcode.length() + 1 + Integer.parseInt(netw[1])) //Numbers in international format with +
                        return number.substring(1);

                if (number.substring(0, dialcode.length() + netwid.length() + 2).equals("+" + dialcode + "0" + netwid))
                    if (number.length() == dialcode.length() + 2 + Integer.parseInt(netw[1])) //Numbers in international format with + and additional 0
                        return (number.substring(1, dialcode.length() + 1) + number.substring(dialcode.length() + 2));

                if (number.substring(0, dialcode.length() + netwid.length() + 2).equals("00" + dialcode + netwid))
                    if (number.length() == dialcode.length() + 2 + Integer.parseInt(netw[1])) //Numbers in international format with 00
                        return number.substring(2);

                if (number.substring(0, dialcode.length() + netwid.length() + 3).equals("00" + dialcode + "0" + netwid))
                    if (number.length() == dialcode.length() + 3 + Integer.parseInt(netw[1])) //Numbers in international format with 00 and additional 0
                        return (number.substring(2, dialcode.length() + 2) + number.substring(dialcode.length() + 3));

                // Local form needs the length check first, so the substring calls below cannot run
                // past the end of the string. It applies only to the route whose dial code equals
                // DEFDIALCODE.
                if (number.length() <= Integer.parseInt(netw[1]) + 2) //The number is in local format.
                {
                    if (number.substring(0, netwid.length() + 1).equals("0" + netwid))
                    { 
                        // With the example route and DEFDIALCODE "44", "07123456789" (length 10 +
                        // 1) becomes "447123456789".
                        if (number.length() == Integer.parseInt(netw[1]) + 1) //Numbers in local format with 0.
                        {
                            if (dialcode.equals(DEFDIALCODE))
                                return (DEFDIALCODE + number.substring(1));
                        }
                    }
                    else if (number.substring(0, netwid.length()).equals(netwid))
                    {
                        if (number.length() == Integer.parseInt(netw[1]))
                        {
                            if (dialcode.equals(DEFDIALCODE))
                                return (DEFDIALCODE + number);
                        }
                    }
                }
            }
        }
        
        // A null result means "valid format but not on any route". Invalid formats throw instead.
        return null; //No allowed destination was identified.
    }

    /**
     * Gets the total number of segments or parts the recipients must receive for the whole message.
     * @return The number of segments after splitting the original larger message.
     * @throws java.lang.Exception
     */
    public int getSMSCount() throws Exception
    {
        // Requires a login, because the segment sizes come from the message types loaded with the
        // settings.
        if (!authed) throw new Exception("You have not been authenticated. login to the SMS server.");

        return (message != null && !message.isEmpty() ? getSMSCount(message, msgtype) : 0);
    }

    /**
     * Gets the number of segments or parts the recipients must receive for the whole message.
     * @param message The text to get the count of SMS segments on.
     * @param type The message type that will be used to calculate the segment count.
     * @return The number of segments after splitting the original larger message.
     * @throws java.lang.Exception
     */
    public static int getSMSCount(String message, MSGTYPE type) throws Exception
    {
        return getSMSCount(message, messageTypeToString(type));
    }

    /**
     * Gets the number of segments or parts the recipients must receive for the whole message.
     * @param message The text to get the count of SMS segments on.
     * @param type The message type that will be used to calculate the segment count.
     * @return The number of segments after splitting the original larger message.
     * @throws java.lang.Exception
     */
    public static int getSMSCount(String message, String type) throws Exception
    {
        if (message == null || message.isEmpty()) return 0;

        String[] t = null;
        
        for (int i = 0; i < msgtypes.size(); i++)
        {
            if (msgtypes.get(i)[0].equals(type))
            {
                t = msgtypes.get(i);
                break;
            }
        }
        
        if (t == null)
            throw new Exception("The specified message type '" + type + "' was not found.");
        
        // Segment count uses the type's singlelen (t[1]), concatlen (t[2]) and the characters each
        // symbol counts for (t[3]). Example with 160/153/1 and 200 characters: 200 > 160, 200 /
        // 153 = 1, and 200 % 153 = 47 > 0, so the count is 2.
        int count = 1;
        int smax = Integer.parseInt(t[1]);
        int cmax = Integer.parseInt(t[2]);
        int len = message.length() * Integer.parseInt(t[3]);
        
        if (len > smax)
        {
            count = len / cmax;

            if (len % cmax > 0) count++;
        }
        
        return count;
    }

    /**
     * Gets the name of the specified message type as loaded from the SMS server.
     * @param type The message type enumeration value for obtaining its name.
     * @return The name of this message type in the SMS api.
     * @throws java.lang.Exception
     */
    public static String messageTypeToString(MSGTYPE type) throws Exception
    {
        if (msgtypes == null || msgtypes.isEmpty())
            throw new Exception("Message types have not been loaded.");
        
        for (int i = 0; i < msgtypes.size(); i++)
            if (Integer.parseInt(msgtypes.get(i)[4]) == type.getId())
                return msgtypes.get(i)[0];
        
        throw new Exception("The specified message type was not found.");
    }

    /**
     * Gets the enumeration value of message type.
     * @param type The name of the message type.
     * @return An enumeration value for the specified Message Type value.
     * @throws java.lang.Exception
     */
    public static MSGTYPE messageTypeToEnum(String type) throws Exception
    {
        if (msgtypes == null || msgtypes.isEmpty())
            throw new Exception("Message types have not been loaded.");
        
        for (int i = 0; i < msgtypes.size(); i++)
            if (msgtypes.get(i)[0].equals(type))
                return MSGTYPE.fromInt(Integer.parseInt(msgtypes.get(i)[4]));
        
        throw new Exception("The specified message type '" + type + "' was not found.");
    }

    /**
     * A response is "<status><separator><data>". The first part must parse to a code that
     * REQSTATUS.fromInt maps to SUCCESS. Anything else, including text that is not a number, is
     * treated as an error.
     */
    private static String parseResponse(String str) throws SMSException, Exception
    {
        String[] resp = str.split(resp_separator);
        
        // String.split drops trailing empty strings, so an empty response yields one empty
        // element, not zero. That element is then handled as an unknown error.
        if (resp.length == 0)
            throw new SMSException("Null response received for the server request.", REQSTATUS.ERR_NULL_RESPONSE);
        
        if (isErrorResponse(resp[0]))
        {
            if (resp.length > 1)
            {
                int errcode = -1;
                REQSTATUS st = REQSTATUS.ERR_UNKNOWN;
                
                try
                {
                    errcode = Integer.parseInt(resp[0]);
                    
                    st = REQSTATUS.fromInt(errcode);
                }
                catch (Exception ex) { }
                
                // A numeric code keeps its specific status. A non-numeric code or a code of zero
                // or less becomes ERR_UNKNOWN, and the server text is kept as the message.
                if (errcode > 0)
                    throw new SMSException(resp[1], st);
                else
                    throw new SMSException(resp[1], REQSTATUS.ERR_UNKNOWN);
            }
            else
                throw new SMSException("An unknown error response was received from the SMS server.", REQSTATUS.ERR_UNKNOWN);
        }

        // A success response without a separator throws ArrayIndexOutOfBoundsException here
        // instead of an SMSException.
        return resp[1];
    }

    /**
     * Sets the default international dial code for destinations without international format.
     * @param dialcode The international dial code to assume for destinations that do not have international format when parsing destinations to send SMS.
     * @throws java.lang.Exception
     */
    public void setDefaultDialCode(String dialcode) throws Exception
    {
        if (dialcode == null || dialcode.isEmpty())
            throw new Exception("Invalid reference for setting default dial code.");
        
        if (routes == null || routes.isEmpty())
            throw new Exception("Your account routes have not been loaded.");
        
        // Removes every "+" and every "00" anywhere in the input, not just a leading prefix,
        // before comparing with the route dial codes.
        String code = dialcode.replaceAll("(\\+)|(00)", "");
        
        for (Map.Entry<String[], List<String[]>> route: routes.entrySet())
        {
            String[] country = route.getKey();
            
            if (country[1].equals(code))
            {
                DEFDIALCODE = country[1];
                return;
            }
        }
        
        throw new Exception("The specified international dial code '" + dialcode + "' was not found in your routes.");
    }

    /**
     * Gets the default dial code for destinations without country dial code.
     * @return Returns the International dial code assumed for destinations that do not have International format.
     */
    public String getDefaultDialCode()
    {
        return DEFDIALCODE;
    }

    private static List<String[]> parseSMSResponse(String str, boolean stream) throws SMSException, Exception
    {
        str = parseResponse(str);
        List<String[]> retval = new ArrayList<>();
            
        // A streamed response is a single token string, wrapped as a one-element row so that both
        // response shapes share one return type.
        if (stream)
        {
            retval.add(new String[]{str});
            return retval;
        }

        // A non-streamed response lists one destination per comma-separated item, with the fields
        // of each item separated by "|".
        String[] res = str.split(",");

        for (int i = 0; i < res.length; i++)
        {
            retval.add(res[i].split("\\|"));
        }        

        return retval;
    }

    /**
     * Gets the current number of recipients of the SMS messages.
     * @return The number of destinations connected to this object.
     */
    public int getRecipientsCount()
    {
        if (recpts == null || recpts.isEmpty())
            return 0;
        else
            return recpts.size();
    }

    /**
     * Loaded settings replace the static tables shared by all instances. routes, msgtypes and
     * timezones are cleared first, so each authenticate loads them anew.
     */
    private void setSettings(String settings) throws Exception
    {
        routes.clear();
        msgtypes.clear();
        timezones.clear();

        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        // Rejects any DOCTYPE, so the settings XML cannot pull in external entities. This feature
        // name is specific to the Xerces-based JDK parser and throws on a parser that does not
        // know it.
        fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = fact.newDocumentBuilder();
        InputStream is = new ByteArrayInputStream(settings.getBytes(ENCODING));
        Document dom = builder.parse(is);
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodes;
        Node node;
        
        nodes = (NodeList)xpath.compile("settings/routes/country").evaluate(dom, XPathConstants.NODESET);

        for (int i = 0; i < nodes.getLength(); i++)
        {
            node = nodes.item(i);
            Element el = (Element)node;
            String[] route = new String[]{el.getAttribute("name"), el.getAttribute("dialcode"), el.getAttribute("localmaxlen")};
            // Every child node is cast to Element. Whitespace text nodes between network elements
            // would cause a ClassCastException, so the settings XML must not contain whitespace
            // between them.
            NodeList netws = node.getChildNodes();
            List<String[]> networks = new ArrayList<>();

            for (int j = 0; j < netws.getLength(); j++)
            {
                String code = ((Element)netws.item(j)).getAttribute("code");
                String numlen = ((Element)netws.item(j)).getAttribute("numlen");
                
                networks.add(new String[]{code, numlen});
            }
            
            routes.put(route, networks);
        }
        
        nodes = (NodeList)xpath.compile("settings/messagetypes/type").evaluate(dom, XPathConstants.NODESET);
        
        for (int i = 0; i < nodes.getLength(); i++)
        {
            node = nodes.item(i);
            // The index layout {name, singlelen, concatlen, charlen, id} is relied on by
            // getSMSCount, messageTypeToString and getMessageTypes.
            String[] str = new String[5];
            
            str[0] = ((Element)node).getAttribute("name");
            str[1] = ((Element)node).getAttribute("singlelen");
            str[2] = ((Element)node).getAttribute("concatlen");
            str[3] = ((Element)node).getAttribute("charlen");
            str[4] = ((Element)node).getAttribute("id");
            msgtypes.add(str);
        }

        node = (Node)xpath.compile("settings/defaulttimezone").evaluate(dom, XPathConstants.NODE);

        DEFTIMEZONE = new String[3];
        DEFTIMEZONE[0] = ((Element)node).getAttribute("region").replace("_", " ");
        DEFTIMEZONE[1] = ((Element)node).getAttribute("city").replace("_", " ");
            
        nodes = (NodeList)xpath.compile("settings/timezones/region").evaluate(dom, XPathConstants.NODESET);
        
        for (int i = 0; i < nodes.getLength(); i++)
        {
            String regname = ((Element)nodes.item(i)).getAttribute("name").replace("_", " ");
            NodeList cities = nodes.item(i).getChildNodes();
            
            for (int j = 0; j < cities.getLength(); j++)
            {
                node = cities.item(j);
                String[] str = new String[2];
                
                str[0] = ((Element)node).getAttribute("name").replace("_", " ");
                // Offsets get the same "_" to space replacement as names. The offset is compared
                // and stored in this form.
                str[1] = ((Element)node).getAttribute("offset").replace("_", " ");
                
                if (regname.equals(DEFTIMEZONE[0]) && str[0].equals(DEFTIMEZONE[1]))
                    DEFTIMEZONE[2] = str[1];
                
                if (timezones.containsKey(regname))
                    timezones.get(regname).add(str);
                else
                {
                    List<String[]> regcities = new ArrayList<>();
                    
                    regcities.add(str);
                    timezones.put(regname, regcities);
                }
            }
        }
        
        node = (Node)xpath.compile("settings/senderid").evaluate(dom, XPathConstants.NODE);
        
        // A sender ID from the settings is applied only when it is not empty and the caller has
        // set none. An invalid one throws from setSenderId and stops the rest of the settings from
        // loading.
        if (node != null && !node.getTextContent().isEmpty() && sender.isEmpty())
            setSenderId(node.getTextContent());
        
        node = (Node)xpath.compile("settings/submitmax").evaluate(dom, XPathConstants.NODE);
        // Each of these nodes is required. If one is missing, the node is null and a
        // NullPointerException stops the load partway through, after routes and types were already
        // added.
        submitmax = Integer.parseInt(node.getTextContent());
        
        node = (Node)xpath.compile("settings/defroute").evaluate(dom, XPathConstants.NODE);
        DEFDIALCODE = ((Element)node).getAttribute("dialcode");
        
        node = (Node)xpath.compile("settings/uploadsize").evaluate(dom, XPathConstants.NODE);
        UPLOADSIZE = Integer.parseInt(node.getTextContent());
        
        node = (Node)xpath.compile("settings/urlscheme").evaluate(dom, XPathConstants.NODE);
        // Changes the scheme that later API URLs use, because getApiUrl formats the URL on every
        // call.
        urlscheme = node.getTextContent();
        
        node = (Node)xpath.compile("settings/defmsgtype").evaluate(dom, XPathConstants.NODE);

        int typeid = Integer.parseInt(node.getTextContent());

        // The default type applies only when the caller has not chosen one.
        for (int i = 0; i < msgtypes.size() && !msgtypeset; i++)
        {
            if (Integer.parseInt(msgtypes.get(i)[4]) == typeid)
            {
                // The enum is looked up by the id value, as messageTypeToEnum does.
                msgtype = MSGTYPE.fromInt(typeid);
                break;
            }
        }
    }

    /**
     * {@summary Sets the Sender ID of the message. This may be alphanumeric containing mobile number or short code depending on your routes' settings.}
     * @param sdrid The sender's alphanumeric or numeric ID.
     * @throws java.lang.Exception
     */
    public void setSenderId(String sdrid) throws Exception
    {
        // senderIdValid either returns true or throws, so an invalid ID always throws and never
        // gets silently ignored.
        if (senderIdValid(sdrid))
            sender = sdrid;
    }

    /**
     * Gets the remaining SMS credits for the logged-in account.
     * @return A SMS credit balance for the logged-in account.
     * @throws SMSException
     * @throws java.lang.Exception
     */
    public int getCreditsBalance() throws SMSException, Exception
    {
        if (!authed) throw new SMSException("You have not been authenticated to check credits balance.", REQSTATUS.ERR_AUTH);
        
        try
        {
            HttpURLConnection conn = createURLConnection(getApiUrl() + decodeString(scriptbalance));
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            // Sends user, password and session key as form fields. The key stays empty in this
            // class unless something else sets it.
            os.writeBytes("user=" + URLEncoder.encode(user, ENCODING) + "&password=" + URLEncoder.encode(password, ENCODING) + "&key=" + URLEncoder.encode(sesskey, ENCODING));
            os.flush();
            os.close();
            
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String data = "";
            String buffer;

            while ((buffer = br.readLine()) != null)
                data = data + buffer;

            br.close();

            return Integer.parseInt(parseResponse(data));
        }
        catch (SMSException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Attempts to connect and login to the SMS API service.
     * @throws SMSException
     * @throws java.lang.Exception
     */
    public void authenticate() throws SMSException, Exception //Authenticates login account.
    {
        try
        {
            if (user == null || user.isEmpty())
                throw new SMSException("Account login parameter is invalid.", REQSTATUS.ERR_AUTH);
            if (password == null || password.isEmpty())
                throw new SMSException("Account password parameter is invalid.", REQSTATUS.ERR_AUTH);

            HttpURLConnection conn = createURLConnection(getApiUrl() + decodeString(scriptauth));
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            // "ldsetts=1" asks the server to attach the settings XML after the "__^" separator in
            // the success data.
            os.writeBytes("user=" + URLEncoder.encode(user, ENCODING) + "&password=" + URLEncoder.encode(password, ENCODING) + "&apiver=" + URLEncoder.encode(apiversion, ENCODING) + "&ldsetts=1");
            os.flush();

            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String data = "";
            String buffer;

            while ((buffer = br.readLine()) != null)
                data = data + buffer;

            br.close();
            
            String resp = parseResponse(data);
            // The part before the separator is not stored. Without a second part no settings load,
            // and authed is still set.
            String[] parts = resp.split("__\\^"); //Splitting the key and the settings.
            
            if (parts.length > 1)
                setSettings(parts[1]);
            
            // Set only after the settings parse successfully. Any failure above leaves authed
            // unchanged.
            authed = true;
        }
        catch (SMSException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    private static HttpURLConnection createURLConnection(String url) throws MalformedURLException, IOException
    {
        URL u = new URL(url);
        HttpURLConnection httpconn = (HttpURLConnection)u.openConnection();

        httpconn.setUseCaches(false);
        httpconn.setDoInput(true);
        // Every request posts a form body, so output must be enabled before getOutputStream is
        // called.
        httpconn.setDoOutput(true);
        httpconn.setRequestMethod("POST");

        return httpconn;
    }

    private static boolean isErrorResponse(String res)
    {
        try
        {
            // A status that cannot be parsed or mapped counts as an error, so anything but a clean
            // SUCCESS code goes down the error path.
            return REQSTATUS.fromInt(Integer.parseInt(res)) != REQSTATUS.SUCCESS;
        }
        catch (Exception ex) { return true; }
    }

    private void checkAuth() throws SMSException, Exception
    {
        if (!authed)
        {
            // Logs in on demand with the stored user and password. It fails early only when they
            // are missing.
            if ((user == null || user.isEmpty() || password == null || password.isEmpty()))
                throw new SMSException("You have not been authenticated on the SMS server.", REQSTATUS.ERR_AUTH);

            try { authenticate(); }
            catch (SMSException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
    }

    /**
     * Extracts all phone numbers in the specified text.
     * @param source The text containing phone numbers.
     * @return All found and convertable phone numbers.
     * @throws java.lang.Exception
     * 
     */
    public List<String> extractPhoneNumbers(String source) throws Exception
    {
        List<String> rej = new ArrayList<>();
        return extractPhoneNumbers(source, rej);
    }

    /**
     * Extracts all phone numbers in the specified text. Numbers that are rejected by all of your routes will be saved in the provided List.
     * @param source The text containing phone numbers.
     * @param rejected The list of phone numbers that was rejected by your routes.
     * @return All found and convertable phone numbers.
     * @throws java.lang.Exception
     * 
     */
    public List<String> extractPhoneNumbers(String source, List<String> rejected) throws Exception
    {
        if (source == null || source.isEmpty())
            throw new Exception("Invalid reference to text for extracting phone numbers.");
        
        List<String> nums = new ArrayList<>();
        // Uses the same digit rule as isValidPhoneNumber, without anchors, so every run of 8 to 15
        // digits in the text is a candidate. Longer runs are split into separate matches.
        Matcher m = Pattern.compile("\\+?[0-9]{8,15}").matcher(source);
        String number;

        // The caller's list is emptied first, so it holds only the rejections from this call.
        if (rejected != null) rejected.clear();
        
        while (m.find())
        {
            // A route-load failure throws here. It does not add the number to the rejected list.
            number = parsePhoneNumber(m.group());
            if (number != null && !number.isEmpty())
                nums.add(number);
            else if (rejected != null)
                rejected.add(m.group());
        }

        return nums;
    }

    private boolean URLValid(String url)
    {
        String pattern = "^(http(?:s)?\\:\\/\\/[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)*\\.[a-zA-Z]{2,6}(?:\\/?|(?:\\/[\\w\\-]+)*)(?:\\/?|\\/\\w+\\.[a-zA-Z]{2,4}(?:\\?[\\w]+\\=[\\w\\-]+)?)?(?:\\&[\\w]+\\=[\\w\\-]+)*)$";
        return Pattern.compile(pattern).matcher(url).find();
    }
    
    private static boolean senderIdValid(String sdrid) throws Exception
    {
        if (sdrid == null || sdrid.isEmpty())
            throw new Exception("Invalid argument for validating SMS sender ID.");
        
        // A sender that passes the phone number pattern may be up to 18 characters. Any other
        // sender is limited to 11. Since a "phone" sender is at most 16 characters by that
        // pattern, the 18 limit is never reached.
        if (isValidPhoneNumber(sdrid))
        {
            if (sdrid.length() > NUMERIC_SDRID_MAXLEN)
                throw new Exception("Numeric SMS sender ID must not be more than " + NUMERIC_SDRID_MAXLEN + " characters.");
        }
        else if (sdrid.length() > ALPHANUMERIC_SDRID_MAXLEN)
                throw new Exception("Alphanumeric SMS sender ID must not be more than " + ALPHANUMERIC_SDRID_MAXLEN + " characters.");
        
        return true;
    }

    /**
     * Gets a list of SMS message types from the SMS server that may be assigned
     * to messages that are sent.
     *
     * @return The Name(s) for available message types.
     * @throws Exception
     * @remarks This option is very handy during dynamic SMS message type
     * assignment by helping provide the exact name that will be used to specify
     * the type.
     */
    public static List<String> getMessageTypes() throws Exception
    {
        if (msgtypes == null || msgtypes.isEmpty())
            throw new Exception("Message types have not been loaded. You must login to your account for Message Types to be loaded from the SMS server.");

        List<String> types = new ArrayList<>();

        for (int i = 0; i < msgtypes.size(); i++)
            types.add(msgtypes.get(i)[0]); //The name of the message type is the first index of the message types record.

        return types;
    }

    /**
     * Gets a list of time zone names from the SMS server that may be assigned to scheduled messages.
     * @return A dictionary of time zone names that are used for message scheduling.
     * @throws java.lang.Exception
     */
    public static Map<String, List<String[]>> getTimeZones() throws Exception
    {
        if (timezones == null || timezones.isEmpty())
            throw new Exception("Time zones have not been loaded.");

        // Returns the shared static map itself. Changes the caller makes affect later scheduling
        // lookups for all instances.
        return timezones;
    }

    private int getMessageTypeId()
    {
        return msgtype.getId();
    }
    
    private boolean validateSubmit() throws Exception
    {
        // The session key can stand in for user or password only in this first check. The next two
        // checks still require both.
        if ((password.isEmpty() || user.isEmpty()) && sesskey.isEmpty())
            throw new Exception("Invalid argument for login key. Value must not be empty.");
        
        if (user.isEmpty())
            throw new Exception("Invalid argument for login name.");

        if (password.isEmpty())
            throw new Exception("Invalid argument for account password. Value must not be NULL or empty.");

        if (sender != null && !sender.isEmpty())
        {
            if (message != null && !message.isEmpty())
            {
                if (!recpts.isEmpty())
                {
                    // senderIdValid throws when invalid, so the return false here is never
                    // reached.
                    if (!senderIdValid(sender))
                        return false;
                }
                else
                    throw new Exception("There are not recipients for the composed SMS.");

                if (msgtypes == null || msgtypes.isEmpty())
                    throw new Exception("Message Types have not been loaded or the reference to it is invalid.");
            }
            else
                throw new Exception("Invalid argument for message. Value must not be NULL or empty.");
        }
        else
            throw new Exception("Invalid argument for SMS sender ID. Value must not be NULL or empty.");

        return true;
    }

    private void notifySubmitProgress(int perc)
    {
        fireSubmitProgressEvent(perc);
    }
    
    /**
     * Writes the message and recipients as XML inside a zip in the temp directory, then uploads
     * the zip as multipart form data. The message settings and the login go as form fields of the
     * same body.
     */
    private String submitFile() throws Exception
    {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // A random name keeps concurrent submissions from overwriting each other's temp files. It
        // also serves as the multipart boundary.
        String rndtext = UUID.randomUUID().toString().replace("-", "");
        String fname = rndtext + ".xml";
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(new File(tmpdir, rndtext + ".zip")));
        
        zout.putNextEntry(new ZipEntry(fname));
        
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = xof.createXMLStreamWriter(zout, ENCODING);
        // Progress budget: 5 before the XML, 5 after the message, up to 40 while writing
        // recipients, 5 before the upload, 5 before the file data, up to 35 for the data and 5 at
        // the end. That totals 100.
        short perc = 0;
        
        perc += 5;
        notifySubmitProgress(perc);
        Thread.sleep(10);
        
        writer.writeStartDocument(ENCODING, "1.0");
        writer.writeStartElement("cydemex");
        writer.writeStartElement("m"); //Long message element.
        writer.writeAttribute("s", sender);
        writer.writeAttribute("t", Integer.toString(getMessageTypeId()));
        writer.writeAttribute("u", wpushurl); //The URL of the WAP Push message.
        writer.writeAttribute("c", (schedate == null ? "" : new SimpleDateFormat(DATETIMEFORMAT).format(schedate)));
        writer.writeAttribute("o", (schedate == null ? "" : schedgmtoffset)); //Time zone offset.
        writer.writeCharacters(message);
        writer.writeEndElement();
        
        perc += 5;
        notifySubmitProgress(perc);
        Thread.sleep(10);
        
        writer.writeStartElement("r"); //Recipients.
        
        short wper = 40; //Weight of the percentage of the content reading process.
        int wi = 1; //weight index.
        String[] values;
        int varscount = getVariablesCount();
        int curr = 0;
        
        for (Map.Entry<String, String[]> kvp: recpts.entrySet())
        {
            writer.writeStartElement("d");
            writer.writeAttribute("n", kvp.getKey());

            // Every recipient has values when the message has variables, since the plain
            // addRecipient refuses a recipient without them.
            if (varscount > 0)
            {
                values = kvp.getValue();

                for (int i = 0; i < values.length; i++)
                {
                    writer.writeStartElement("v");
                    writer.writeCharacters(kvp.getValue()[i]);
                    writer.writeEndElement();
                }
            }

            writer.writeEndElement();

            // Integer arithmetic. With 200 recipients, the 50th gives 50 * 40 / 200 = 10, so perc
            // + 10 = 20 is reported. Only whole tens are reported, and each only once.
            int wd = Math.round(wi++ * wper / recpts.size());

            if (wd >= 10 && (wd % 10 == 0) && perc + wd > curr)
            {
                notifySubmitProgress(perc + wd);
                curr = perc + wd;
            }
        }
        
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
        writer.close();
        // The zip must be closed before the upload, so file.length() below covers the complete
        // archive.
        zout.close();
        
        // Moves the baseline past the recipient stage, whatever was reported during it.
        perc += wper;
        
        //Uploading...
        URL url = new URL(getApiUrl() + decodeString(scriptuploadmsg));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        String boundary = "----" + rndtext;
        String boundtext = "\r\n--" + boundary + "\r\n";
        String headdesc = "";

        // Each field of the request string becomes a form field, so the password and the message
        // stay out of the URL.
        for (String field : (getSubmitRequestString() + "&rc=" + recpts.size()).split("&"))
            headdesc += boundtext + "Content-Disposition: form-data;name=\"" + field.substring(0, field.indexOf('=')) + "\"\r\n\r\n" + URLDecoder.decode(field.substring(field.indexOf('=') + 1), ENCODING);

        headdesc += boundtext + "Content-Disposition: form-data;name=\"file\"\r\n\r\nSMS destinations file for " + user;
        String filedesc = boundtext + "Content-Disposition: form-data;name=\"file\";filename=\"" + rndtext + ".zip\"\r\nContent-Type: text/plain\r\n\r\n";
        String closetext = "\r\n--" + boundary + "--\r\n";
        File file = new File(tmpdir, rndtext + ".zip");
        
        conn.setRequestMethod("POST");
        conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)");
        conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The header strings are written in ENCODING, so their length is counted in its bytes.
        conn.setFixedLengthStreamingMode(file.length() + headdesc.getBytes(ENCODING).length + filedesc.getBytes(ENCODING).length + closetext.length()); //Streams the request body with a known content length.
        perc += 5;
        notifySubmitProgress(perc);

        conn.setDoOutput(true);
        
        OutputStream os = conn.getOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
        
        // Header text goes through the BufferedWriter and the file bytes go straight to os.
        // Flushing before the raw bytes are written keeps the parts in order.
        bw.write(headdesc);
        bw.write(filedesc);
        bw.flush();

        FileInputStream fis = new FileInputStream(file);
        byte[] dataBuffer = new byte[32768];
        int bytesRead;
        
        perc += 5;
        notifySubmitProgress(perc);
        
        // Integer division before rounding. A 100000-byte file gives 100000 / 32768 = 3 steps, so
        // d is 11, 23, 35, and only 35 (a multiple of 5) is reported.
        short it = (short)Math.round(file.length()/dataBuffer.length); //The number of iterations.
        if (it < 1) it = 1; //A file smaller than the buffer is read at once.
        short i = 1;
        short readperc = 35; //The weight of the file reading percentage according to the entire uploading task.
        short d = 0;
                
        while((bytesRead = fis.read(dataBuffer)) != -1)
        {
            os.write(dataBuffer, 0, bytesRead);
            d = (short)Math.round(i++ * readperc/it);
            
            if (d >= 5 && (d % 5 == 0) && perc + d > curr)
            {
                notifySubmitProgress(perc + d);
                curr = perc + d;
            }
        }
        
        // Adds the last file-stage share, which is at most 35.
        perc += d;
        
        bw.write(closetext);
        bw.flush();
        os.close();
        bw.close();
        fis.close();
        // The temp zip is removed only when the upload got this far. An exception earlier leaves
        // it in the temp directory.
        file.delete();
        
        perc += 5;
        if (perc > 100) perc = 100; //Just incase above addition exceeded 100.
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String resp = "";
        String lineRead;

        while ((lineRead = reader.readLine()) != null)
            resp = resp + lineRead;
        
        reader.close();
        notifySubmitProgress(perc);
        
        return parseResponse(resp);
    }
    
    private String getSubmitRequestString() throws Exception
    {
        // Always asks for "dlr=0". The WAP Push URL is sent only for that message type and only
        // when it was set.
        String requestr = "sender=" + URLEncoder.encode(sender, ENCODING) +
                "&dlr=0" +
                "&type=" + getMessageTypeId() +
                "&apiver=" + URLEncoder.encode(apiversion, ENCODING) +
                "&message=" + URLEncoder.encode(message, ENCODING) + 
                ((msgtype == MSGTYPE.WAP_PUSH && wpushurl != null && !wpushurl.isEmpty()) ? "&url=" + URLEncoder.encode(wpushurl, ENCODING) : "");

        if (user != null && !user.isEmpty())
            requestr += "&user=" + URLEncoder.encode(user, ENCODING);

        if (password != null && !password.isEmpty())
            requestr += "&password=" + URLEncoder.encode(password, ENCODING);

        if (sesskey != null && !sesskey.isEmpty())
            requestr += "&key=" + URLEncoder.encode(sesskey, ENCODING);
        
        // The schedule is formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone. The
        // gmtoffset field is added only when an offset was chosen.
        if (schedate != null)
        {
            requestr += "&schedule=" + URLEncoder.encode(new SimpleDateFormat(DATETIMEFORMAT).format(schedate), ENCODING);
            if (schedgmtoffset != null && !schedgmtoffset.isEmpty())
                requestr += "&gmtoffset=" + URLEncoder.encode(schedgmtoffset, ENCODING);
        }

        return requestr;
    }
    
    /**
     * Builds the comma-separated destination list and, for personalised messages, the values
     * string. Values use the same map iteration order as the numbers, which keeps them aligned.
     */
    private String getDestinationString(int currperc, int percal) throws Exception
    {
        boolean ispsnd = (getVariablesCount() > 0);
        int i = 0;
        String destr = "";
        String valstr = "";
        int curr = 0;
        
        for (Map.Entry<String, String[]> kvp: recpts.entrySet())
        {
            if (!destr.isEmpty())
                destr = destr + ",";
            
            destr = destr + kvp.getKey();
            
            if (ispsnd)
            {
                String[] row = kvp.getValue();
                String sb = "";
                
                for (int j = 0; j < row.length; j++)
                {
                    sb += row[j];
                    
                    if (j < row.length -1)
                        sb += PSNDVALSEP; //Value separator.
                }
                
                valstr += sb;

                // The recipient separator goes between groups only, never after the last one.
                if (i < recpts.size() -1)
                    valstr += PSNDRECPTSEP;
            }
            
            // The percal share of progress is spread over the recipients. With 100 recipients and
            // percal 50, recipient 40 gives wd = 20, which is reported. Only multiples of 5 above
            // 10 are reported.
            int wd = Math.round((i + 1) * percal / recpts.size());
            
            if (wd > 10 && ((wd % 5) == 0) && (currperc + wd) > curr)
            {
                curr = currperc + wd;
                notifySubmitProgress(curr);
            }
            
            i++;
        }
        
        // Destination numbers are not URL-encoded. They are digits only after parsePhoneNumber, so
        // no encoding is needed.
        return "destination=" + destr + (valstr.isEmpty() ? "" : "&values=" + URLEncoder.encode(valstr, ENCODING));
    }
    
    private List<String[]> submitPost() throws Exception
    {
        // Large batches, personalised messages and scheduled messages get a single token back
        // instead of per-destination rows. This flag must match what parseSMSResponse expects.
        stream = (recpts.size() > submitmax || getVariablesCount() > 0 || schedate != null); //Stream the response.
        
        int perc = 0;
        String requestr = getSubmitRequestString() + "&" + getDestinationString(perc, 50);
        
        perc += 50;
        
        requestr += "&stream=" + (stream ? 1 : 0);
        
        perc += 10;
        notifySubmitProgress(perc);
        
        HttpURLConnection conn = createURLConnection(getApiUrl() + decodeString(scriptsubmit));
        DataOutputStream os = new DataOutputStream(conn.getOutputStream());

        os.writeBytes(requestr);
        os.flush();
        os.close();
        
        perc += 15;
        notifySubmitProgress(perc);
        
        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
        
        perc += 15;
        notifySubmitProgress(perc);
        
        BufferedReader br = new BufferedReader(isr);

        String data = "";
        String buffer;

        while ((buffer = br.readLine()) != null)
            data = data + buffer;

        br.close();
        
        perc = 100;
        notifySubmitProgress(perc);
        
        return parseSMSResponse(data, stream);
    }
    
    /**
     * Submits the SMS to the server for delivery. When the number of recipients reaches the upload size
     * from the server settings, the destinations are uploaded as a file.
     * @return A list with the status of each destination, or a single entry holding the token of the submission.
     * @throws SMSException
     * @throws java.lang.Exception
     */
    public List<String[]> submit() throws SMSException, Exception
    {
        try
        {
            checkAuth();
            validateSubmit();

            List<String[]> resp;
            
            // Below UPLOADSIZE the destinations go in the form body. At or above it they go as a
            // zip upload, whose result is a single parsed response string.
            if (getRecipientsCount() < UPLOADSIZE)
            {
                resp = submitPost();
                fireSubmitCompletedEvent(resp);
                return resp;
            }
            
            List<String[]> ret = new ArrayList<>();
            // The token is the row's only element, so isTokenResponse recognises the upload result.
            ret.add(new String[] { submitFile() } );
            fireSubmitCompletedEvent(ret);
            return ret;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Finds out the status of delivery for the batchtoken from the SMS server.
     * @param token The token received when the SMS was previously submitted.
     * @param loadests If set to true, then all the destinations for the request status will be loaded with the response.
     * @param states A series of states to query for, request status or message submission states.
     * @throws SMSException
     * @throws java.lang.Exception
     * @return A dictionary of status data from the server based on the filter parameter.
     */
    public Map<STATUSQUERY, List<String>> getSubmitStatus(String token, boolean loadests, STATUSQUERY... states) throws SMSException, Exception
    {
        try
        {
            // Bit 1 is always set, and each requested state adds its bits to the filter.
            int filter = 1;
            
            for (int i = 0; i < states.length; i++)
                filter = filter | states[i].toInt();
            
            if (user == null || user.isEmpty())
                throw new SMSException("Account login parameter is invalid.", REQSTATUS.ERR_AUTH);
            if (password == null || password.isEmpty())
                throw new SMSException("Account password parameter is invalid.", REQSTATUS.ERR_AUTH);

            HttpURLConnection conn = createURLConnection(getApiUrl() + decodeString(scriptstatus));
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            os.writeBytes("user=" + URLEncoder.encode(user, ENCODING) + "&password=" + URLEncoder.encode(password, ENCODING) + "&key=" + URLEncoder.encode(sesskey, ENCODING) + "&apiver=" + URLEncoder.encode(apiversion, ENCODING) +
                    "&token=" + URLEncoder.encode(token, ENCODING) + "&filter=" + filter + "&ldests=" + Integer.toString((loadests ? 1 : 0)));
            os.flush();
            os.close();
            
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String data = "";
            String buffer;

            while ((buffer = br.readLine()) != null)
                data = data + buffer;

            br.close();

            // The session key is sent even if it is empty. Login is not checked first, so only the
            // stored credentials are needed.
            return parseStatusResponse(parseResponse(data), loadests);
        }
        catch (SMSException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
    
    /**
     * Finds out the status of delivery for the batchtoken from the SMS server.
     * @param token The token received when the SMS was previously submitted.
     * @param states The states to query for, request status or message submission states.
     * @throws SMSException
     * @throws java.lang.Exception
     * @return A dictionary of status data from the server based on the filter parameter.
     */
    public Map<STATUSQUERY, List<String>> getSubmitStatus(String token, STATUSQUERY... states) throws SMSException, Exception
    {
        return getSubmitStatus(token, false, states);
    }

    private Map<STATUSQUERY, List<String>> parseStatusResponse(String str, boolean withdests) throws SMSException, Exception
    {
        if (str == null || str.isEmpty())
            throw new Exception("No SMS submission status was received for the request.");
        
        Map<STATUSQUERY, List<String>> status = new HashMap<>();
        // The status data is "<summary>&<groups>". Groups are separated by "#" and each group is
        // "state|count|numbers". Only the part after the first "&" is read.
        String[] tot = str.split("&");
        String[] parts = tot[1].split("#");

        for (int i = 0; i < parts.length; i++)
        {
            String[] s = parts[i].split("\\|");
            STATUSQUERY q = STATUSQUERY.fromInt(Integer.parseInt(s[0]));
            List<String> numslist = new ArrayList<>();
            
            if (withdests) //The destinations were loaded from the server.
            {
                if (Integer.parseInt(s[1]) > 0) //The destinations count is greater than 0.
                {
                    String[] nums = s[2].split(",");

                    for (int j = 0; j < nums.length; j++)
                        numslist.add(nums[j]);
                }
            }
            else //No destinations were loaded. Only destinations' totals.
                numslist.add(s[1]); //Total recipients for the request state is in the second index.
                              
            status.put(q, numslist);
        }
        
        return status;
    }
    
    /**
     * Clears all the added destinations from this SMS instance.
     */
    public void clearRecipients()
    {
        if (recpts != null) recpts.clear();
    }

    /**
     * Gets the URL of the SMS host.
     * @return The host URL.
     */
    public static String getHostUrl()
    {
        return getFormattedHostUrl();
    }

    private static String getApiUrl()
    {
        return getFormattedApiUrl();
    }

    private static String getFormattedApiUrl()
    {
        return String.format("%sapi.%s/", urlscheme, host);
    }
    
    private static String getFormattedHostUrl()
    {
        return String.format("%s%s/", urlscheme, host);
    }
    
    /**
     * Gets the sender ID for the recipients of this sms.
     * @return The SMS Alphanumeric/Shortcode
     */
    public String getSenderId() { return sender; }

    /**
     * Sets the URL that will be opened once the WAP Push is clicked on the recipient's device.
     * @param url The URL path of the WAP Push message to send with the SMS.
     * @throws java.lang.Exception
     */
    public void setWapPushUrl(String url) throws Exception
    {
        if (url == null || url.isEmpty())
            throw new Exception("Invalid URL for wap push message.");
        
        wpushurl = url;
    }

    /**
     * Sets the message content to be sent to recipients. Message properties are preserved when attempting to set an invalid message.
     * @param msg The text message, optionally with personalisation variables.
     * @throws java.lang.Exception
     */
    public void setMessage(String msg) throws Exception
    {
        if (msg != null && !msg.isEmpty())
        {
            // Changing to or from a personalised message clears all recipients, because their
            // stored values no longer fit the variables.
            if (getVariablesCount() > 0 || getVariablesCount(msg) > 0) //The current or the new message has variables.
            {
                clearRecipients();

                List<String> vars = getVariables(msg, false); //Variables that are in the message.

                // Compares every variable with every other one. A second occurrence of the same
                // variable rejects the new message and keeps the old one.
                for (int i = 0; i < vars.size(); i++)
                {
                    int count = 0;
                    
                    for (int j = 0; j < vars.size(); j++)
                        if (vars.get(j).equals(vars.get(i)))
                            if (++count > 1) //Duplicate found! The second occurence will raise an error. 
                                throw new Exception(String.format("Variable '%s' must be unique in the message.", trimVariable(vars.get(i))));
                }
            }

            // Recipients are cleared before the duplicate check. A rejected message with variables
            // therefore still leaves the recipient list empty.
            message = msg;
        }
        else
            throw new Exception("Invalid argument for message. Value must not be <NULL> or empty.");
    }

    /**
     * Sets the SMS account username.
     * @param user The account username.
     * @throws java.lang.Exception
     */
    public void setUser(String user) throws Exception
    {
        if (user != null && !user.isEmpty())
            this.user = user;
        else
            throw new Exception("Invalid SMS user account name.");
    }

    /**
     * Gets the user name for this account.
     * @return The logged in user.
     */
    public String getUser() { return user; }

    /**
     * Sets the password of the account.
     * @param pwd The account password.
     * @throws java.lang.Exception
     */
    public void setPassword(String pwd) throws Exception
    {
        if (pwd != null && !pwd.isEmpty())
            password = pwd;
        else
            throw new Exception("Invalid SMS account password.");
    }

    /**
     * Sets the message type property of the SMS.
     * @param type The predetermined MessageType enumeration entry.
     */
    public void setMessageType(MSGTYPE type)
    {
        // Not checked against the loaded types. A null type fails later in getMessageTypeId.
        msgtype = type;
        msgtypeset = true;
    }

    /**
     * Sets the SMS message type for SMS. this must be a valid message type from
     * the server.
     * @param type
     * @throws Exception
     */
    public void setMessageType(String type) throws Exception
    {
        boolean found = false;

        for (int i = 0; i < msgtypes.size(); i++)
        {
            if (msgtypes.get(i)[0].equals(type))
            {
                found = true;
                msgtype = messageTypeToEnum(type);
                msgtypeset = true;
                break;
            }
        }

        if (!found)
            throw new Exception("The specified Message Type '" + type + "' was not found.");
    }

    private int getVariablesCount()
    {
        return getVariablesCount(message);
    }
    
    /**
     * Gets the number of variable used in the message for personalization.
     * @param message The text to get the number of personalised fields on.
     * @return The number of variables (personalised string value parts) in the text.
     */
    public static int getVariablesCount(String message)
    {
        /*
         *  Variable rules: A variable starts with '{$' followed by a letter and ends with '}'. for example {$var1}
         */
        Matcher m = Pattern.compile(decodeString(vpat)).matcher(message);
        int count = 0;

        while (m.find()) { count++; }
        
        return count;
    }

    public List<String> getVariables() throws Exception
    {
        return getVariables(message, true);
    }

    public List<String> getVariables(boolean trim) throws Exception
    {
        return getVariables(message, trim);
    }
    
    /**
     * Gets the variables that exist in the specified text message.
     * @param message The text to get the personalised fields on.
     * @param trim If set to true, then the variable delimiters will be removed otherwise kept.
     * @return The variables found in the text.
     */
    public static List<String> getVariables(String message, boolean trim) throws Exception
    {
        List<String> vars = new ArrayList<>();
        Matcher m = Pattern.compile(decodeString(vpat)).matcher(message);

        while (m.find())
        {
            String name = m.group();

            if (trim) name = trimVariable(name);
            vars.add(name);
        }

        return vars;
    }

    public static List<String> getVariables(String message) throws Exception
    {
        return getVariables(message, true);
    }
    
    private static String trimVariable(String variable) throws Exception
    {
        if (variable == null || variable.isEmpty())
            throw new Exception("Invalid reference for trimming variable.");
        
        String patt = "[\\{\\$]|[\\}]";
        
        return variable.replaceAll(patt, "");
    }

    public static boolean isTokenResponse(List<String[]> resp) throws Exception
    {
        if (resp == null)
            throw new Exception("Invalid reference to object.");
        
        if (resp.size() == 1)
        {
            String[] s = resp.get(0);
            
            // A token is recognised by shape alone: one row holding a single string of at least 25
            // characters.
            return (s.length == 1 && s[0].length() >= 25);
        }
        
        return false;
    }

    private static String decodeString(String str)
    {
        return fromHexString(str);
    }

    private static String encodeString(String str)
    {
        // Uses the platform charset, and "%x" writes bytes below 16 as a single digit.
        // fromHexString reads fixed pairs, so round-trips are reliable only for characters whose
        // bytes are 0x10 to 0x7F.
        return toHexString(str.getBytes());
    }

    private static String toHexString(byte[] ba)
    {
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < ba.length; i++)
            str.append(String.format("%x", ba[i]));

        return str.toString();
    } 

    //Converts a hexadecimal encoded string to a human readable string.
    private static String fromHexString(String hex)
    {
        StringBuilder str = new StringBuilder();
        
        for (int i = 0; i < hex.length(); i += 2)
        {
            // Each pair of hex digits becomes one char, so multi-byte characters are not put back
            // together.
            str.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        
        return str.toString();
    }

    /**
     * Changes the password of the logged-in account.
     * @param currpwd The current account password.
     * @param newpwd The new account password.
     * @return True when the password was changed.
     * @throws java.lang.Exception
     */
    public boolean changePassword(String currpwd, String newpwd) throws Exception
    {
        if (!authed)
            throw new Exception("Please connect to the SMS server and try again.");

        if (currpwd == null || currpwd.isEmpty())
            throw new Exception("Invalid reference to current account password.");

        if (newpwd == null || newpwd.isEmpty())
            throw new Exception("Invalid reference to the new account password.");

        try
        {
            HttpURLConnection conn = createURLConnection(getApiUrl() + decodeString(scriptchangepwd));
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            // This endpoint takes "login" instead of "user" and does not use the session key.
            os.writeBytes("login=" + URLEncoder.encode(user, ENCODING) + "&currpwd=" + URLEncoder.encode(currpwd, ENCODING) + "&newpwd=" + URLEncoder.encode(newpwd, ENCODING));
            os.flush();
            os.close();

            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String data = "";
            String buffer;

            while ((buffer = br.readLine()) != null)
                data = data + buffer;

            br.close();

            parseResponse(data);
            // The stored password is changed only after the server reports success, so later
            // requests use the new password.
            password = newpwd;

            return true;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
}
