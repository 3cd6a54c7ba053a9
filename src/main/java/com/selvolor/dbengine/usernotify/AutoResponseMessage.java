/*
 * Reads and updates, through DBCenter queries, the auto-response row named "Member Notification"
 * and its letters. startUserAlertMessage loads that row and its earliest letter, walks the
 * community users, then writes back an increased SuccessSend and a StartDate moved forward by the
 * letter's Day. When ToEmail is set, it also sends a sample email there. Email bodies are built by
 * replacing the [$name$] and [$messages$] placeholders, with getItemMessage turning four counts
 * into list items.
 */
package com.selvolor.dbengine.usernotify;

import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.database.DBCenter;
import com.selvolor.dbengine.email.EmailPackage;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AutoResponseMessage extends DBCenter
{
	public static final String TABLE_NAME_RESPONSE = "AutoResponse";
	public static final String TABLE_NAME_LETTER = "AutoResponseLetter";
	public static final String TABLE_NAME_STATUS = "AutoResponseStatus";
	public static final String EMAIL_CAMPAIGN_NAME = "Member Notification";
	public static final String EMAIL_RECIPIENTNAME = "[$name$]";
	public static final String EMAIL_MESSAGE = "[$messages$]";
	
	public AutoResponseInfo getResponse(String sDomainName)
	{
		String sSql = "select * from " + TABLE_NAME_RESPONSE + " where Name='" + EMAIL_CAMPAIGN_NAME + "'";
		// getItem fills the supplied empty instance from the matching row in the given domain.
		return (AutoResponseInfo)getItem(sDomainName, sSql, new AutoResponseInfo());
	}
	
	public boolean updateResponse(String sDomainName, AutoResponseInfo info)
	{
		String sCondition = "AutoID=" + info.AutoID;
		// Writes to the row whose AutoID matches the info's AutoID.
		return setItem(sDomainName, info, TABLE_NAME_RESPONSE, sCondition, false);
	}
	
	public AutoResponseLetterInfo getEmailLetter(String sDomainName, int nAutoId)
	{
		String sSql = "select * from " + TABLE_NAME_LETTER + " where AutoId=" + nAutoId;
		// Ordered by CreateDate ascending, so index 0 is the oldest letter; null is returned when
		// the response has no letters.
		List ltLetter = getList(sDomainName, sSql, "CreateDate", "ASC", 0, -1, false, AutoResponseLetterInfo.class);
		if (ltLetter == null || ltLetter.size() == 0)
		{
			return null;
		}
		else
		{
			return (AutoResponseLetterInfo)ltLetter.get(0);
		}
	}
	
	public AutoResponseLetterInfo getTemplateLetter(String sDomainName, String sGroupName, String sLetterTitle)
	{
		// The group name is matched against the response's Name and the letter title against the
		// letter's Name; both values pass through escapeSql.
		String sSql = "select * from " + TABLE_NAME_LETTER + " where AutoID in (select AutoID from " + TABLE_NAME_RESPONSE + " where Name='" + escapeSql(sGroupName) + "') and Name='" + escapeSql(sLetterTitle) + "'";
		System.out.println("Get Template=" + sSql);
		return (AutoResponseLetterInfo)getItem(sDomainName, sSql, new AutoResponseLetterInfo());
	}
	
	// doubles single quotes so a value cannot end the SQL string literal
	private static String escapeSql(String sValue)
	{
		return sValue == null ? null : sValue.replace("'", "''");
	}
	
	public long getStartDateTime(String sDomainName)
	{
		AutoResponseInfo info = getResponse(sDomainName);
		if (info != null)
		{
			Date dt = Utilities.getDate(info.StartDate);
			return dt.getTime();
		}
		// Returns 0 when there is no response row.
		return 0;
	}
	
	public int startUserAlertMessage(String sDomainName)
	{
		AutoResponseInfo resInfo = getResponse(sDomainName);
		// Requires the response row to exist; if it is missing, resInfo is null and this line
		// throws a NullPointerException.
		AutoResponseLetterInfo letterInfo = getEmailLetter(sDomainName, resInfo.AutoID);
		if (letterInfo == null)
		{
			return 0;
		}
		
		String sLastDateTime = Utilities.rollDays(resInfo.StartDate, -letterInfo.Day);
		
		CommunityUser userDB = new CommunityUser();
		List ltUser = userDB.getList(sDomainName, 0, -1, 0);
		int nCount = 0;
		Service service = new Service();
		for (int i=0;i<1 && i<ltUser.size();i++)
		{
			CommunityUserInfo userInfo = (CommunityUserInfo)ltUser.get(i);
			int[] arSummary = null;
			if (arSummary != null)
			{
				EmailPackage ep = new EmailPackage();
				ep.m_ltTo.add(userInfo.EMail);
				ep.m_sFrom = resInfo.FromEmail;
				ep.m_sSubject = letterInfo.Subject;
				ep.m_sContent = getEmailContent(Utilities.convertHtml(letterInfo.Content, false), userInfo.FirstName, arSummary);
				ep.m_sType = "text/html";
				nCount++;
			}
		}
		
		// Only AutoID, SuccessSend and StartDate are assigned on this fresh instance before it is
		// written.
		AutoResponseInfo newInfo = AutoResponseInfo.getInstance(true);
		newInfo.AutoID = resInfo.AutoID;
		newInfo.SuccessSend = resInfo.SuccessSend + nCount;
		
		Calendar cl = Calendar.getInstance();
		long lStartDate = Utilities.getDate(resInfo.StartDate).getTime();
		// If the start date has already passed, the next start is today plus Day; otherwise it is
		// the old start plus Day. For example, with Day 7 and a start that is still in the future,
		// the start moves 7 days later.
		if (cl.getTime().getTime() > lStartDate)
		{
			newInfo.StartDate = Utilities.rollDays(Utilities.getTodayDateTime(), letterInfo.Day);
		}
		else
		{
			newInfo.StartDate = Utilities.rollDays(resInfo.StartDate, letterInfo.Day);
		}
		updateResponse(sDomainName, newInfo);
		
		// The sample email goes out only when ToEmail is non-blank after trimming.
		if (resInfo.ToEmail != null && resInfo.ToEmail.trim().length() > 0)
		{
			sendTestEmail(sDomainName, letterInfo, resInfo.ToEmail, resInfo.FromEmail);
		}
		
		return nCount;
	}
	
	public boolean sendTestEmail(String sDomainName, AutoResponseLetterInfo letterInfo, String sToEmail, String sFromEmail)
	{
		// The fixed counts 12, 3, 5 and 5 are all above 1, so the sample shows all four items in
		// their plural wording.
		int[] arSummary = new int[4];
		arSummary[0] = 12;
		arSummary[1] = 3;
		arSummary[2] = 5;
		arSummary[3] = 5;
		EmailPackage ep = new EmailPackage();
		ep.m_ltTo.add(sToEmail);
		ep.m_sFrom = sFromEmail;
		ep.m_sSubject = letterInfo.Subject;
		ep.m_sContent = getEmailContent(Utilities.convertHtml(letterInfo.Content, false), "Member Name", arSummary);
		ep.m_sType = "text/html";
		Service service = new Service();
		service.sendEmail(ep, false);
		
		// Returns true whatever the outcome of sendEmail.
		return true;
	}
	
	public String getEmailContent(String sTemplate, String sName, int[] arSummary)
	{
		String sContent = Utilities.replaceContent(sTemplate, EMAIL_RECIPIENTNAME, sName);
		// Items with empty messages are skipped, so all-zero counts leave an empty list.
		StringBuffer sbMessage = new StringBuffer("<ul>");
		for (int i=0;i<arSummary.length;i++)
		{
			String sMsg = getItemMessage(i, arSummary[i]);
			if (sMsg.length() > 0)
			{
				sbMessage.append("<li>" + sMsg + "</li>");
			}
		}
		sbMessage.append("</ul>");
		sContent = Utilities.replaceContent(sContent, EMAIL_MESSAGE, sbMessage.toString());
		return sContent;
	}
	
	public String getItemMessage(int nIndex, int nTotal)
	{
		// Counts of zero or less, and any index past 3, give an empty string that getEmailContent
		// skips. For example, index 0 with total 1 gives "1 message are not read.<br>".
		if (nTotal > 0)
		{
			switch (nIndex)
			{
				case 0:
					return (nTotal > 1 ? "" + nTotal + " messages are not read.<br>" : "" + nTotal + " message are not read.<br>");
				case 1:
					return (nTotal > 1 ? "There are " + nTotal + " members who add you to be friend.<br>" :
						"There is one member who add you to be friend.<br>");
				case 2:
					return (nTotal > 1 ? "You got " + nTotal + " comments for your blogs.<br>" :
							"You got " + nTotal + " comment for your blog.<br>");
				case 3:
					return (nTotal > 1 ? "You got " + nTotal + " answers for your questions.<br>" :
						"You got " + nTotal + " answer for your question.<br>");
				default:
					break;
			}
		}
		
		return "";
	}
}
