/*
 * Sends EmailPackage contents through EmailMessage, either at once through sendEmail or later as a
 * scheduler job that calls back executeJob. The SMTP server and credentials are static and shared
 * by every send.
 */
package com.selvolor.dbengine.email;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.schedule.JobPackage;

import java.io.Serializable;

public class EmailQueue implements JobPackage.ExecuteInterface, Serializable
{
	private static String m_sIpPort = "127.0.0.1:25";
	private static String m_sAuth = null;

	public static void setServer(String sIpPort, String sAuth)
	{
		m_sIpPort = sIpPort;
		m_sAuth = sAuth;
	}

	public static EmailPackage newEmailPackage()
	{
		return new EmailPackage();
	}

	/**
	 * The first To entry goes to buildNewMail and must exist; the rest are added one by one. An
	 * attachment's name is the path after the last backslash, else after the last slash, else the
	 * whole path.
	 */
	public static boolean sendEmail(EmailPackage ep)
	{
		EmailMessage em = new EmailMessage(m_sIpPort);
		if(m_sAuth != null)
			em.setAuthentication(m_sAuth);
		em.buildNewMail((String)ep.m_ltTo.get(0), ep.m_sFrom, ep.m_sSubject, ep.m_sContent, ep.m_sType);
    	for(int i=1; i<ep.m_ltTo.size(); i++)
			em.addTo((String)ep.m_ltTo.get(i));
    	for(int i=0; ep.m_ltCC != null && i<ep.m_ltCC.size(); i++)
			em.addCCMail((String)ep.m_ltCC.get(i));
    	for(int i=0; ep.m_ltBCC != null && i<ep.m_ltBCC.size(); i++)
			em.addBCCMail((String)ep.m_ltBCC.get(i));
    	if(ep.m_sReplay != null)
    		em.addReplayTo(ep.m_sReplay);
    	if(ep.m_sSender != null)
    		em.addSender(ep.m_sSender);
    	for(int i=0; i<ep.m_ltAttachment.size(); i++)
    	{
    		String sFilePathName = (String)ep.m_ltAttachment.get(i);
    		int nIndex = sFilePathName.lastIndexOf('\\');
    		if(nIndex == -1)
    			nIndex = sFilePathName.lastIndexOf('/');
    		em.addAttachment(sFilePathName.substring(nIndex+1), sFilePathName);
    	}
		return em.sendMail();
	}

	/**
	 * Estimates size as 50, plus two per character of from, subject and content, plus two per
	 * character and one more for each To entry after the first, each CC, the reply-to and the
	 * sender. Example: a 10-character from and a 5-character subject give 50+20+10 = 80.
	 */
	public static int getTotalEmailBytes(EmailPackage ep)
	{
		int nBytes = 50;
		if(ep.m_sFrom != null)
			nBytes += ep.m_sFrom.length() * 2;
		if(ep.m_sSubject != null)
			nBytes += ep.m_sSubject.length() * 2;
		if(ep.m_sContent != null)
			nBytes += ep.m_sContent.length() * 2;
    	for(int i=1; i<ep.m_ltTo.size(); i++)
    	{
    		String sTo = (String)ep.m_ltTo.get(i);
    		nBytes += sTo.length() * 2 + 1;
    	}
    	for(int i=0; ep.m_ltCC != null && i<ep.m_ltCC.size(); i++)
    	{
    		String sCC = (String)ep.m_ltCC.get(i);
    		nBytes += sCC.length() * 2 + 1;
    	}
    	if(ep.m_sReplay != null)
    		nBytes += ep.m_sReplay.length() * 2 + 1;
    	if(ep.m_sSender != null)
    		nBytes += ep.m_sSender.length() * 2 + 1;
		return nBytes;
	}

	// Add a email into queue in order to send in background.
	public void addEmailQueue(String sDomainName, EmailPackage ep)
	{
		JobPackage job = new JobPackage(this);
		job.m_sDomainName = sDomainName;
		job.m_sName = "Email Job";
		job.m_Object = ep;
		Manager.getInstance().getScheduler().addJob(job);
	}

	/**
	 * Returns STATUS_COMPLETE whether or not sending succeeded; the outcome only reaches the log.
	 */
	public int executeJob(JobPackage job)
	{
		EmailPackage ep = (EmailPackage)job.m_Object;
		boolean bRet = EmailQueue.sendEmail(ep);
		if(bRet)
			Manager.getInstance().writeToLogFile(job.m_sDomainName, 4098, "sendEmail", "A email is send to "+ep.m_ltTo.get(0));
		else
			Manager.getInstance().writeToLogFile(job.m_sDomainName, 4098, "sendEmail", "A email is failed to send to "+ep.m_ltTo.get(0));
		return JobPackage.STATUS_COMPLETE;
	}
}
