package com.selvolor.dbengine.internet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpConnection
{
	/**
	 * The target URL.
	 */
	private URL servlet = null;

	/**
	 * The request headers.
	 */
	private Hashtable headers = null;

	/**
	 * The content type of the response.
	 */
	private String m_strContentType;

	/**
	 * If set, contains some text description of an error.
	 */
	private String m_strErrorContent;

    /**
     * Constructor used in get html text.
     */
    public HttpConnection()
    {

    }

    /**
     * Used to get the contents of a URL using a get or post method.
     *
     * @param sUrl					The URL string.
     * @param bGet					Get Vs. Post
     * @param nTimeoutInSeconds		Timeout.
     * @return String
     */
    public String getHttpContent(final String sUrl, final boolean bGet, final int nTimeoutInSeconds)
    {
        return getHttpContent(sUrl, bGet, nTimeoutInSeconds, null, false);
    }

    /**
     * Used to get the contents of a URL using a get or post method.
     *
     * @param sUrl					The URL string.
     * @param bGet					Get Vs. Post
     * @param nTimeoutInSeconds		Timeout.
     * @param sProxySetting         The IP of the proxy and its port number.
     * @param bRedirect             If true then redirects are followed.
     * @return String
     */
	public String getHttpContent(final String sUrl, final boolean bGet, final int nTimeoutInSeconds,
	                             final String sProxySetting, final boolean bRedirect)
	{
	    return (String) doHttpRequest(sUrl, bGet, nTimeoutInSeconds, sProxySetting, bRedirect, true);
	}

    /**
     * Used to get the contents of a URL as a stream using a get or post method.
     *
     * @param sUrl					The URL string.
     * @param bGet					Get Vs. Post
     * @param nTimeoutInSeconds		Timeout.
     * @param sProxySetting         The IP of the proxy and its port number.
     * @param bRedirect             If true then redirects are followed.
     * @return InputStream
     */
    public InputStream getHttpStream(final String sUrl, final boolean bGet, final int nTimeoutInSeconds,
                                     final String sProxySetting, final boolean bRedirect)
    {
        return (InputStream) doHttpRequest(sUrl, bGet, nTimeoutInSeconds, sProxySetting, bRedirect, false);
    }

	/**
     * Performs the request with Apache httpclient and returns the response body on status 200,
     * otherwise stores the error text and returns null.
     *
	 * @param sUrl					The URL string.
	 * @param bGet					Get Vs. Post
     * @param nTimeoutInSeconds		Timeout.
     * @param sProxySetting         The IP of the proxy and its port number.
     * @param bRedirect             If true then redirects are followed.
     * @param bContent              If true, we get a String else we get an inputstream
	 * @return Object
	 */
	private Object doHttpRequest(final String sUrl, final boolean bGet, final int nTimeoutInSeconds,
	                             final String sProxySetting, final boolean bRedirect, final boolean bContent)
	{
		int statusCode = -1;

		try
		{
			HttpClient client = new HttpClient();
			client.getHttpConnectionManager().getParams().setConnectionTimeout(nTimeoutInSeconds * 1000);
			client.getHttpConnectionManager().getParams().setSoTimeout(nTimeoutInSeconds * 1000);

            //Set the proxy if we have to.
            if (sProxySetting != null)
            {
                int nIndex = sProxySetting.indexOf(":");
                if (nIndex != -1)
                {
                    final String sProxyIp = sProxySetting.substring(0, nIndex);
                    final int nProxyPort = Integer.parseInt(sProxySetting.substring(nIndex + 1));

                    //Set the proxy.
                    client.getHostConfiguration().setProxy(sProxyIp, nProxyPort);
                }
            }

			HttpMethod method;
			if (bGet)
			{
				method = new GetMethod(sUrl);
			}
			else
			{
                //The URL may be a simple post to a CGI etc. So try to extract the cgi data.
			    int nIndex = sUrl.indexOf('?');
			    if (nIndex == -1)
                {
			        nIndex = sUrl.indexOf("&");
                }
			    if (nIndex > 0)
                {
                    PostMethod post = new PostMethod(sUrl.substring(0, nIndex));
                    final NameValuePair[] data = buildPostData(sUrl.substring(nIndex + 1));
                    if (data != null)
                    {
                        post.setRequestBody(data);
                    }
                    method = post;
                }
                else
                {
                    method = new PostMethod(sUrl);
                }
			}
            if (!bRedirect)
            {
                method.setFollowRedirects(false);
            }

			statusCode = client.executeMethod(method);
			if (statusCode == 200)
			{
			    final Header[] hd = method.getResponseHeaders();
			    for (int i = 0; i < hd.length; i++)
                {
			        if ("Content-Type".equalsIgnoreCase(hd[i].getName()))
                    {
			            m_strContentType = hd[i].getValue();
			            break;
                    }
                }

			    if (bContent)
                {
			        return method.getResponseBodyAsString();
                }
			    return method.getResponseBodyAsStream();
			}
			else if (statusCode == 500)
			{
				m_strErrorContent = new String(method.getResponseBody());
			}
			else
			{
				m_strErrorContent = method.getStatusText();
			}
			method.releaseConnection();
		}
		catch (IOException e)
		{
			m_strErrorContent = e.getMessage();
		}

		return null;
	}

    /**
     * Build the post data required from the url portion.
     *
     * @param sCGIData  the portion of the url that specifies the data.
     * @return NameValuePair[]
     */
    private NameValuePair[] buildPostData(String sCGIData)
    {
        //Extract how many args we have.
        StringTokenizer sToken = new StringTokenizer(sCGIData, "&");
        int nCount = 0;

        while (sToken.hasMoreTokens())
        {
            final String sField = sToken.nextToken();
            final int nIndex = sField.indexOf("=");
            if ((nIndex != -1) && (nIndex < (sField.length() - 1)))
            {
                nCount++;
            }
        }

        if (nCount > 0)
        {
            final NameValuePair[] data = new NameValuePair[nCount];
            nCount = 0;
            sToken = new StringTokenizer(sCGIData, "&");

            while (sToken.hasMoreTokens())
            {
                final String sField = sToken.nextToken();
                final int nIndex = sField.indexOf("=");

                if ((nIndex != -1) && (nIndex < (sField.length() - 1)))
                {
                    try
                    {
                        final String sName = sField.substring(0, nIndex);
                        final String sValue = URLDecoder.decode(sField.substring(nIndex + 1), "UTF-8");

                        data[nCount++] = new NameValuePair(sName, sValue);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return data;
        }

        return null;
    }

	/**
	 * Construct the HTTP connection using a servlet's URL string.
	 * @param strUrl			The URL to be used.
	 */
	public HttpConnection(final String strUrl)
	{
		try
		{
			servlet = new URL(strUrl);
		}
		catch (Exception e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
	}

	/**
	 * Construct the HTTP connection using an existing servlet connection.
	 * @param servlet			The URL to be used.
	 */
	public HttpConnection(final URL servlet)
	{
		this.servlet = servlet;
	}

	/**
	 * Gets the text content from the servlet, using HTTP GET.
	 * @return A String containing the resulting content, or null.
	 */
    public String getContent()
    {
        return getContent(true);
    }

	/**
	 * Gets the text content from the servlet, using HTTP GET or POST.
	 * @return A String containing the resulting content, or null.
	 */
    public String getContent(final boolean bGet)
    {
        InputStream input;
        if (bGet)
        {
            input = sendGetMessage();
        }
        else
        {
            input = sendPostMessage();
        }

        if (input == null)
        {
            return null;
        }

        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
    		StringBuffer sbGet = new StringBuffer();

    		String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                sbGet.append(inputLine);
            }

    		in.close();
    		return sbGet.toString();
        }
        catch (IOException e)
        {
            m_strErrorContent = getTextContent(e.toString());
        }

        return null;
    }

	/**
	 * Gets binary data of a specified type.
	 * @param strType	The type.
	 * @return The data.
	 */
	public InputStream getBinaryData(final String strType)
	{
		try
		{
			final InputStream in = sendGetMessage();
			if ((strType == null) || ((m_strContentType != null) && (m_strContentType.equalsIgnoreCase(strType))))
			{
				return in;
			}

    		m_strErrorContent = getTextContent(in);
		}
		catch (Exception e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}

		return null;
	}

	/**
	 * Fetches a java object from the servlet.
	 * @return The resulting object, or null.
	 */
	public Object getObject(final String strType)
	{
		final InputStream in = sendGetMessage();
		if (in == null)
		{
			return null;
		}

		try
		{
            if ((strType != null) && ((m_strContentType == null) || (!m_strContentType.equalsIgnoreCase(strType))))
            {
        		m_strErrorContent = getTextContent(in);
                return null;
            }

			ObjectInputStream result = new ObjectInputStream(in);
			// Only JDK base classes and the engine's own classes (such as JobPackage) are read.
			result.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;com.selvolor.dbengine.**;!*"));
			return result.readObject();
		}
		catch (ClassNotFoundException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
		catch (IOException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}

		return null;
	}

	/**
	 * Gets the error content received (may be an HTML page).
	 * @return A String containing error information.
	 */
	public String getErrorContent()
	{
		return m_strErrorContent;
	}

	/**
	 * Create a single string containing entire text content of the supplied stream.
	 *
	 * @param in	stream.
	 * @return text content.
	 */
	private String getTextContent(final InputStream in)
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			StringBuffer sbGet = new StringBuffer();

			String inputLine;
			while ((inputLine = br.readLine()) != null)
			{
				sbGet.append(inputLine);
			}

			return sbGet.toString();
		}
		catch (IOException e)
		{
			return getTextContent(e.toString());
		}
	}

	/**
	 * Create an error page that can be returned to the user.
	 *
	 * @param strError   The textual error description.
	 * @return           A url-style error page.
	 */
	private String getTextContent(final String strError)
	{
		return "error=5000&info=" + strError;
	}

	/**
	 * Sends the GET request to the servlet. Assumes that there are no
	 * posted parameters.
	 * @return An input stream containing the resulting data, or null.
	 */
	public InputStream sendGetMessage()
	{
		return sendGetMessage(null);
	}

	/**
	 * Sends the GET request to the servlet.
	 * @param args		Posted parameters, as a Properties object. Can be null.
	 * @return An input stream containing the resulting data, or null.
	 */
	public InputStream sendGetMessage(final Properties args)
	{
		String argString = "";
		if (args != null)
		{
			argString = "?" + toEncodedString(args);
		}

		try
		{
			URL url = new URL(servlet.toExternalForm() + argString);
			URLConnection con = url.openConnection();

			con.setUseCaches(false);
			sendHeaders(con);

			InputStream in = con.getInputStream();
			m_strContentType = con.getContentType();
            return in;
		}
		catch (UnknownHostException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
		catch (ConnectException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
		catch (MalformedURLException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
		catch (IOException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}
		catch (Throwable e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}

		return null;
	}

	/**
	 * Gets the content type of the servlet response, after a GET has been sent.
	 * @return The content type, or null.
	 */
	public String getContentType()
	{
		return m_strContentType;
	}

	/**
	 * Sends the POST request to the servlet. Assumes that there are no
	 * posted parameters.
	 * @return An input stream containing the resulting data, or null.
	 */
	public InputStream sendPostMessage()
	{
		return sendPostMessage(null);
	}

	/**
	 * Sends the POST request to the servlet.
	 * @param args		Posted parameters, sent as form data. Can be null.
	 * @return An input stream containing the resulting data, or null.
	 */
    public InputStream sendPostMessage(final Properties args)
	{
		String argString = "";
		if (args != null)
		{
			argString = toEncodedString(args);
		}

		try
		{
			URLConnection con = servlet.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			sendHeaders(con);

			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.writeBytes(argString);
			out.flush();
			out.close();

			return con.getInputStream();
		}
		catch (Exception e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}

		return null;
	}

	/**
	 * Sends a POST message containing the specified object.
	 * @param obj		The object to be sent.
	 * @return An input stream with the servlet reply
	 */
	public InputStream sendPostMessage(final Serializable obj)
	{
		try
		{
			URLConnection con = servlet.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			sendHeaders(con);

			ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
			out.writeObject(obj);
			out.flush();
			out.close();

			return con.getInputStream();
		}
		catch (IOException e)
		{
			m_strErrorContent = getTextContent(e.toString());
		}

		return null;
	}

	/**
	 * Sets an arbitrary object as the content of the POST. This type of call
	 * is used to transfer java objects.
	 * @param sType		The type of the object.
	 * @param object	The object itself.
	 */
	public String sendObject(final String sType, final Serializable object)
	{
        setHeader("Object-Type", sType);
        final InputStream in = sendPostMessage(object);

        if (in != null)
        {
            return getTextContent(in);
        }

		return m_strErrorContent;
	}

	/**
	 * Set an arbitrary header.
	 * @param name	Name of the header.
	 * @param value	Value of the header.
	 */
	public void setHeader(final String name, final String value)
	{
		if (headers == null)
		{
			headers = new Hashtable();
		}
		headers.put(name, value);
	}

	/**
	 * Set an arbitrary set of headers in the connection
	 * @param con		The connection to be used.
	 */
	private void sendHeaders(final URLConnection con)
	{
		if (headers != null)
		{
			final Enumeration headerNames = headers.keys();
			while (headerNames.hasMoreElements())
			{
				final String name = (String) headerNames.nextElement();
				final String value = (String) headers.get(name);

				con.setRequestProperty(name, value);
			}
		}
	}

	/**
	 * Set a Cookie in the client request.
	 * @param name		Name of the cookie.
	 * @param value		Value to be stored in the cookie.
	 */
	public void setCookie(final String name, final String value)
	{
		if (headers == null)
		{
			headers = new Hashtable();
		}

		final String existingCookies = (String) headers.get("Cookie");
		if (existingCookies == null)
		{
			// We are the first cookie
			setHeader("Cookie", name + "=" + value);
		}
		else
		{
			// Add ourselves to the cookies
			setHeader("Cookie", existingCookies + "; " + name + "=" + value);
		}
	}

	/**
	 * Encode the authorization for this web connection so the
	 * receiving server can ID the user.
	 * @param name		Name of the user.
	 * @param password	Password of the user.
	 */
	public void setAuthorization(final String name, final String password)
	{
		final String authorization = java.util.Base64.getEncoder().encodeToString((name + ":" + password).getBytes());
		setHeader("Authorization", "Basic " + authorization);
	}

	/**
	 * Converts a list of properties into a POST, PUT or GET encoded string.
	 * @param	args	The list of properties
	 * @return	the encoded equivalent, ready to be passed to HTTP server.
	 */
	private String toEncodedString(final Properties args)
	{
		final StringBuffer buf = new StringBuffer();

		final Enumeration names = args.propertyNames();
		while (names.hasMoreElements())
		{
			try
			{
    			final String name = (String) names.nextElement();
    			final String value = args.getProperty(name);
    			buf.append(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));

    			if (names.hasMoreElements())
    			{
    				buf.append("&");
    			}
    		}
			catch (Exception e)
			{
			}
		}

		return buf.toString();
	}
}
