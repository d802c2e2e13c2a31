package mitavo.analytics.monitor;

import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Simple cookie store keeping cookies per domain
 * 
 */
class CookieStore
{
    /**
     * Maps domain to cookie name to that cookie's attribute map. The value is stored under the
     * cookie's own name.
     */
    private final ILogAnalyticsMonitor logger;
    private HashMap<String, HashMap<String, HashMap<String, String>>> cookiesByDomain;
    private DateFormat dateFormat;

    /**
     * Initializes a new instance of CookieStore class
     * 
     * @param logger
     *            - handles logging of all errors
     */
    CookieStore(ILogAnalyticsMonitor logger)
    {
        this.logger = logger;
        this.cookiesByDomain = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        this.dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
    }

    /**
     * Remove subdomain from hostname. Returns domain part.
     * 
     * @param host - the host name
     */
    private String stripSubdomain(String host)
    {
        // Drops only the first label, and only when the host has two or more dots. "a.b.c" gives
        // "b.c", "a.b.c.d" gives "b.c.d", and "b.c" is unchanged.
        return (host.indexOf('.') != host.lastIndexOf('.')) ? host.substring(host.indexOf('.') + 1) : host;
    }

    /**
     * Match Path
     * 
     * @param cookiePath - path part of the cookie
     * @param path - path part of the url
     */
    private boolean pathMatches(String cookiePath, String path)
    {
        // A null path or "/" matches every path. Otherwise the match is a plain prefix test, so
        // "/api" matches both "/api/v1" and "/apix".
        return (cookiePath == null) || cookiePath.equals("/") || path.regionMatches(0, cookiePath, 0, cookiePath.length());
    }

    /**
     * Checks that the cookie has not expired
     * 
     * @param cookieExpire - String containing the expires part with a server generated date value
     */
    private boolean isNotExpired(String cookieExpire)
    {
        // No expiry date means the cookie is kept. An expiry that cannot be parsed counts as
        // expired.
        if (cookieExpire != null)
        {
            Date now = new Date();
            try
            {
                return now.compareTo(dateFormat.parse(cookieExpire)) <= 0;
            }
            catch (ParseException e)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Store cookies from the connection
     * 
     * @param response - the connection with the cookies
     */
    void storeCookies(URLConnection response)
    {
        try
        {
            String domain = stripSubdomain(response.getURL().getHost());
            HashMap<String, HashMap<String, String>> cookies;
            if (this.cookiesByDomain.containsKey(domain))
            {
                cookies = this.cookiesByDomain.get(domain);
            }
            else
            {
                cookies = new HashMap<String, HashMap<String, String>>();
                this.cookiesByDomain.put(domain, cookies);
            }
            // Header 0 of an HTTP URLConnection is the status line, whose key is null. The loop
            // starts at 1 and stops at the first null key.
            int i = 1;
            while (true)
            {
                String header_key = response.getHeaderFieldKey(i);
                if (header_key == null)
                {
                    break;
                }
                if (header_key.equalsIgnoreCase("Set-Cookie"))
                {
                    HashMap<String, String> cookie = new HashMap<String, String>();
                    StringTokenizer st = new StringTokenizer(response.getHeaderField(i), ";");
                    if (st.hasMoreTokens())
                    {
                        String keyval = st.nextToken();
                        // The first token is name=value and keeps its case. A token with no '='
                        // throws, which abandons the remaining headers.
                        String key = keyval.substring(0, keyval.indexOf('='));
                        cookie.put(key, keyval.substring(keyval.indexOf('=') + 1, keyval.length()));
                        // A cookie with the same name replaces the earlier one for that domain.
                        cookies.put(key, cookie);
                    }
                    while (st.hasMoreTokens())
                    {
                        String keyval = st.nextToken().trim();
                        // A flag such as Secure or HttpOnly has no '=' and is kept with an empty value.
                        if (keyval.indexOf('=') < 0) keyval += "=";
                        cookie.put(keyval.substring(0, keyval.indexOf('=')).toLowerCase(), 
                                    keyval.substring(keyval.indexOf('=') + 1, keyval.length()));
                    }
                }
                i++;
            }
        }
        catch (Throwable t)
        {
            // Failures are logged and never thrown. Cookies stored before the failure are kept.
            this.logger.logMessage("Failed to read cookies from http request, this is an internal issue");
        }
    }

    /**
     * Assign cookies from the cookiestore to the connection
     * 
     * @param request - the connection that will send the cookies
     */
    public void applyCookies(URLConnection request)
    {
        try
        {
            URL url = request.getURL();
            String domain = stripSubdomain(url.getHost());
            String path = url.getPath();
            HashMap<String, HashMap<String, String>> cookies = this.cookiesByDomain.get(domain);
            if (cookies != null)
            {
                StringBuffer cookieheader = new StringBuffer();
                Iterator<String> it = cookies.keySet().iterator();
                while (it.hasNext())
                {
                    String key = it.next();
                    HashMap<String, String> cookie = cookies.get(key);
                    if (this.pathMatches(cookie.get("path"), path) && this.isNotExpired(cookie.get("expires")))
                    {
                        if (cookieheader.length() > 0) cookieheader.append("; ");
                        cookieheader.append(key);
                        cookieheader.append("=");
                        cookieheader.append(cookie.get(key));
                    }
                }
                // The header is set even when no cookie matched, as long as the domain is known.
                request.setRequestProperty("Cookie", cookieheader.toString());
            }
        }
        catch (Throwable t)
        {
            this.logger.logMessage("Failed to assign cookies to http request, this is an internal issue.");
        }
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("Cookies for ").append(this.cookiesByDomain.size()).
                append(" domain").append(this.cookiesByDomain.size() == 1 ? "" : "s").toString();
    }
}
