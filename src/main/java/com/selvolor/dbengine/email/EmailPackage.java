/*
 * Serializable holder for one email's fields, so it can travel as a scheduler job's payload; the
 * recipient and attachment lists start empty.
 */
package com.selvolor.dbengine.email;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmailPackage implements Serializable
{
	public List m_ltTo;
	public List m_ltCC;
	public List m_ltBCC;
	public String m_sFrom;
	public String m_sReplay;
	public String m_sSender;
	public String m_sSubject;
	public String m_sContent;
	public String m_sType;
	public List m_ltAttachment;

	public EmailPackage()
	{
    	m_ltTo = new ArrayList();
    	m_ltCC = new ArrayList();
    	m_ltBCC = new ArrayList();
    	m_ltAttachment = new ArrayList();
	}
}
