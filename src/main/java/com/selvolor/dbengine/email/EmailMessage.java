/*
 * Builds one MIME mail and sends it through an SMTP server given as host and port. buildNewMail
 * must come first: it creates the session and message, sets sender, reply-to, recipients and
 * subject, and stores the body text and type for later. The add* methods then change that message
 * in place, and the first attachment turns the stored body into the first part of a multipart.
 * sendMail sets the body or the multipart and hands the message to Transport.send. Failures print
 * a stack trace and show up only as a false return.
 */
package com.selvolor.dbengine.email;

import com.selvolor.dbengine.util.Utilities;

import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

public class EmailMessage
{
	/**
	 * Bit flags combined in m_nSSLAndAuthen: 1 selects an SSL socket factory and 2 turns on SMTP
	 * authentication, so 3 means both.
	 */
	private final int SSLAUTHEN_NONE = 0;
	private final int SSLAUTHEN_SSLONLY = 1;
	private final int SSLAUTHEN_AUTHENONLY = 2;

	private MimeMessage m_Msg;
	private Multipart m_Multipart;
	private String m_sContent;
	private String m_sIp = "127.0.0.1";
	private String m_sPort = "25";
	private String m_sUsername;
	private String m_sPassword;
	private int m_nSSLAndAuthen = SSLAUTHEN_NONE;
	private String m_sMIMEContentType;

	/**
	 * Splits "host:port" at the first colon; without a colon the whole string is the host and the
	 * port stays 25.
	 */
	public EmailMessage(String sSmtpUrl)
	{
		int nIndex = sSmtpUrl.indexOf(':');
		if(nIndex != -1)
		{
			m_sIp = sSmtpUrl.substring(0, nIndex);
			m_sPort = sSmtpUrl.substring(nIndex+1);
		}
		else
			m_sIp = sSmtpUrl;
	}

	public EmailMessage(String sIp, int nPort)
	{
		m_sIp = sIp;
		m_sPort = ""+nPort;
	}

	/**
	 * Parses "user:password" with an optional third field. At least two fields are required, and
	 * because the split is on every colon, a password must not contain one. "sslyes" sets both
	 * flags (3) and "authenyes" sets authentication only (2); any other value keeps the current
	 * mode. Example: "u:p:sslyes" gives user u, password p and mode 3.
	 */
	public void setAuthentication(String sSmtpAuth)
	{
		if(sSmtpAuth != null)
		{
			String[] arAuth = sSmtpAuth.split(":");
			setAuthentication(arAuth[0], arAuth[1]);
			if(arAuth.length > 2)
			{
				if("sslyes".equalsIgnoreCase(arAuth[2]))
					m_nSSLAndAuthen = SSLAUTHEN_SSLONLY|SSLAUTHEN_AUTHENONLY;
				if("authenyes".equalsIgnoreCase(arAuth[2]))
					m_nSSLAndAuthen = SSLAUTHEN_AUTHENONLY;
			}
		}
	}

	/**
	 * Stores the credentials without changing the SSL or authentication mode.
	 */
	public void setAuthentication(String sUsername, String sPassword)
	{
		m_sUsername = sUsername;
		m_sPassword = sPassword;
	}

	// Data content type, text/plain, text/html or others. 
	public boolean buildNewMail(String sTo, String sFrom, String sSubject, String sContent, String sMIMEContentType)
	{
		// With any flag set, the session gets an Authenticator and mail.smtp.auth, and the SSL
		// socket factory is added only when bit 1 is set. With no flags, the credentials, if any,
		// are registered for host:port on a plain session.
		try
		{
			Properties props = new Properties();  
	        props.put("mail.smtp.host", m_sIp);
	        props.put("mail.smtp.port", m_sPort);
	        
			Session mailSession;
			if(m_nSSLAndAuthen != 0)
			{
				if((m_nSSLAndAuthen&SSLAUTHEN_SSLONLY) == SSLAUTHEN_SSLONLY)
				{
					props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory"); 
				}
				props.setProperty("mail.smtp.socketFactory.fallback", "false");  
			    props.setProperty("mail.smtp.socketFactory.port", ""+m_sPort); 
			    props.put("mail.smtp.auth", "true"); 
			    mailSession = Session.getInstance(props,  
				    new Authenticator() {  
				        protected PasswordAuthentication getPasswordAuthentication() {  
				            return new PasswordAuthentication(m_sUsername, m_sPassword); 
				        }  
				    }); 
			}
			else
			{
				mailSession = Session.getInstance(props);
				if(m_sUsername != null)
					mailSession.setPasswordAuthentication(new URLName(m_sIp+':'+m_sPort), new PasswordAuthentication(m_sUsername, m_sPassword));
			}
            m_Msg = new MimeMessage(mailSession);
            String sPersonName = "";
            // A display name is split off only when "<" comes after index 1. Example: "Name
            // <addr>" gives index 5, name "Name" and sFrom "<addr>". MimeUtility.encodeText
            // returns ASCII text unchanged, so From becomes "Name <addr>". A non-ASCII name
            // becomes an encoded word containing "?UTF-8"; it is left out of From but kept in
            // Reply-To.
            int nIndex = sFrom.indexOf("<");
            if(nIndex > 1)
            {
            	sPersonName = sFrom.substring(0, nIndex).trim();
            	sPersonName = MimeUtility.encodeText(sPersonName, "UTF-8", null)+' ';
            	sFrom = sFrom.substring(nIndex);
            }
            // A name that needed no encoding goes into the sender address
            if(sPersonName.indexOf("?UTF-8") == -1)
            	m_Msg.setFrom(new InternetAddress(sPersonName + sFrom));
            else
            	m_Msg.setFrom(new InternetAddress(sFrom));
            // Reply-To always carries the name part, encoded or not; addReplayTo later replaces
            // it.
            m_Msg.setReplyTo(new InternetAddress[]{new InternetAddress(sPersonName + sFrom)});
            // Commas take precedence, so a list mixing commas and semicolons is split on commas
            // only; empty entries are skipped.
            if(sTo.indexOf(",") != -1)
            {
    			StringTokenizer sTokenEmail = new StringTokenizer(sTo, ",");
    			while(sTokenEmail.hasMoreTokens())
    			{
    				String sSingle = sTokenEmail.nextToken().trim();
    				if(sSingle.length() > 0)
   	       				m_Msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(sSingle));
    			}
            }
            else if(sTo.indexOf(";") != -1)
            {
    			StringTokenizer sTokenEmail = new StringTokenizer(sTo, ";");
    			while(sTokenEmail.hasMoreTokens())
    			{
    				String sSingle = sTokenEmail.nextToken().trim();
    				if(sSingle.length() > 0)
   	       				m_Msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(sSingle));
    			}
            }
            else
            {
            	m_Msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(sTo));
            }
            
            // The subject passes through Utilities.convertCharset with iso-8859-1 and UTF-8, and
            // is then set with the UTF-8 charset.
            m_Msg.setSubject(Utilities.convertCharset(sSubject, "iso-8859-1", "UTF-8"), "UTF-8");

            // Body and type are only stored here; they are applied in sendMail or, once an
            // attachment exists, in createMultiPart.
            m_sContent = sContent;
			m_sMIMEContentType = sMIMEContentType;
            return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Any exception gives false and may leave m_Msg partly built.
		return false;
	}

	/**
	 * This method and the other add* methods need m_Msg from buildNewMail; they print errors
	 * rather than return them.
	 */
	public void addTo(String sTo)
	{
		try
		{
			m_Msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(sTo));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces, rather than adds to, the Reply-To set in buildNewMail.
	 */
	public void addReplayTo(String sReplayTo)
	{
		try
		{
			m_Msg.setReplyTo(InternetAddress.parse(sReplayTo));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addCCMail(String ccMail)
	{
		try
		{
			m_Msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(ccMail));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addBCCMail(String bccMail)
	{
		try
		{
			m_Msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccMail));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a raw Sender header without parsing it as an address.
	 */
	public void addSender(String sSender)
	{
		try
		{
			m_Msg.addHeader("Sender", sSender);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Attaches a file read from disk under sFilename. The first attachment fixes the stored body
	 * into the multipart, so the body must be set by then.
	 */
	public boolean addAttachment(String sFilename, String sFilePathName)
	{
		try
		{
			createMultiPart();
			// Create the attachment   
			MimeBodyPart attachment = new MimeBodyPart();   
			attachment.setFileName(sFilename);
			DataSource source = new FileDataSource(sFilePathName);   
			attachment.setDataHandler(new DataHandler(source));   
			attachment.setFileName(sFilename);   
			m_Multipart.addBodyPart(attachment);   
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * In-memory attachment; a null content type defaults to text/html.
	 */
	public boolean addAttachment(String sFilename, byte[] btData, String sContentType)
	{
		try
		{
			createMultiPart();
			// Create the attachment   
			MimeBodyPart attachment = new MimeBodyPart();   
			attachment.setFileName(sFilename);
			if(sContentType == null)
				sContentType = "text/html";
			DataSource source = new ByteArrayDataSource(btData, sContentType);   
			attachment.setDataHandler(new DataHandler(source));   
			m_Multipart.addBodyPart(attachment);   
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the multipart when any attachment was added. Otherwise it sets the stored body
	 * directly, using a single space for a null body and text/plain when no type was given. Either
	 * way the charset is declared as UTF-8.
	 */
	public boolean sendMail()
	{
		try
		{
			if(m_Multipart != null)
				m_Msg.setContent(m_Multipart);
			else
			{
				if(m_sContent == null)
					m_sContent = " ";
				if(m_sMIMEContentType != null)
				{
					m_Msg.setContent(Utilities.convertCharset(m_sContent, "iso-8859-1", "UTF-8"), m_sMIMEContentType+"; charset=UTF-8");
				}
				else
				{
					m_Msg.setContent(Utilities.convertCharset(m_sContent, "iso-8859-1", "UTF-8"), "text/plain; charset=UTF-8");
				}
			}
	        m_Msg.setSentDate(new Date());
	        Transport.send(m_Msg);
	        return true;
	     }
	     catch(Exception e)
		 {
			e.printStackTrace();
	     }
	     return false;
	}

	/**
	 * Builds the multipart only once per message, so later attachments are appended after the body
	 * part.
	 */
	private void createMultiPart() throws Exception
	{
		if(m_Multipart == null)
		{
			// The message text becomes the first body part
        	m_Multipart = new MimeMultipart();
        	MimeBodyPart bodyPart = new MimeBodyPart();   
        	bodyPart.setContent(Utilities.convertCharset(m_sContent, "iso-8859-1", "UTF-8"), (m_sMIMEContentType != null ? m_sMIMEContentType : "text/plain")+"; charset=UTF-8");
        	m_Multipart.addBodyPart(bodyPart);
        }
	}

	/**
	 * Shows the required order: build the mail, then adjust headers, then send.
	 */
	public static void main(String args[])
	{
		String sTo = "Demo User <demo.user@mail.example>";
		String sFrom = "Test Sender <test.sender@mail.example>";
		String sSubject = "Testing to send mail from java code 6";
		String sContent = "Hi, Sender: How are you?";
		EmailMessage email = new EmailMessage("smtp.gmail.com:465");
		email.setAuthentication("service@mail.example:PASSWORD_PLACEHOLDER:sslyes");
		boolean bRet = false;
		if(email.buildNewMail(sTo, sFrom, sSubject, sContent, "text/html"))
		{
			email.addReplayTo("Reply User <reply.user@mail.example>");
			email.addSender("Company Sender <sender@company.example>");   
			bRet = email.sendMail();
		}
		if(bRet)
		{
			System.out.println("It is successfully to send mail to "+ sTo);
		}
		else
		{
			System.out.println("It is failed to send mail.");
		}
	}
}
