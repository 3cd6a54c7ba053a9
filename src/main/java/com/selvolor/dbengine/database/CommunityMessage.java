/*
 * Stores user messages in the CommunityMessage table, with categories such as inbox, read flags,
 * and rows that point to another message through ReferenceID. Methods build SQL strings for the
 * inherited DBCenter helpers. Deleting a message also removes the rows that refer to it, and for a
 * single message its action events too. getTemplateContent reads the content of an auto-response
 * letter.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityMessage extends DBCenter{
	public static final String TABLE_NAME ="CommunityMessage";
	public static final String GETID = "select max(MessageID) from CommunityMessage";
	/**
	 * getTemplateContent replaces the bracketed placeholders with escaped values.
	 */
	private static final String TEMPLATE_QUERY="SELECT Content FROM AutoResponseLetter where Subject='[$subject$]' and AutoID = (select AutoID from AutoResponse where Name='[$groupname$]')";
	public CommunityMessage()
	{
		
	}
	
	 public int addItem(String sDomainName,CommunityMessageInfo info,boolean bReturn)
	 {
	 	int nMessageId=-1;
		// The table name goes to startTransaction only when the new id is wanted. That id,
		// max(MessageID), is also written back into info.
		if(startTransaction(sDomainName,bReturn ?TABLE_NAME :null))
		{
			if(setItem(sDomainName,info,TABLE_NAME,null,true)) 
			{
				if(bReturn)
				{
					nMessageId=getTotal(sDomainName,GETID);
					info.MessageID=nMessageId;
				}
				else
					nMessageId=0;
			}
			endTransaction();
		}
		return nMessageId;
	 }
	 
	 public CommunityMessageInfo updateItem(String sDomainName,CommunityMessageInfo info,boolean bReturn)
	 {
		String sCondition="MessageID="+info.MessageID;
		// Every update through this method sets LastAction to 1 before saving.
		info.LastAction=1;
		if(setItem(sDomainName,info,TABLE_NAME,sCondition,false))
		{
			if(bReturn)
				return getItem(sDomainName,info.MessageID);
			else
				return info;
		}
		else
			return null;
	 }
	 
	 public void readMessage(String sDomainName,int nReceiveUserID, int nID)
	 {
	 	// Marks the message read and stamps ReadDate with the current time; only nID selects the
	 	// row.
	 	String sUpdateSql="update "+TABLE_NAME+" set ReadFlag=1"+",ReadDate='"+Utilities.getTodayDateTime()+"'";
	 	sUpdateSql+=" where MessageID="+nID;
	 	updateItem(sDomainName,sUpdateSql);
	}
	 
	 public CommunityMessageInfo getItem(String sDomainName,int nID){
	 	String sSql="select * from "+TABLE_NAME+" where MessageID="+nID;
	 	return (CommunityMessageInfo)getItem(sDomainName,sSql,new CommunityMessageInfo());
	 }
	 
	  
	 public int deleteItem(String sDomainName,int nId,int nUserId)
	 {
	 	int nRet;
	 	if(nId>=0)
	 	{
 			// Rows that refer to the message by ReferenceID, and its action events of table type
 			// 6, are removed only after the message itself was deleted.
 			nRet=deleteItem(sDomainName,"delete from "+TABLE_NAME+" where MessageID="+nId);
	 		if(nRet>0)
	 		{
	 			deleteItem(sDomainName,"delete from "+TABLE_NAME+" where ReferenceID="+nId);
	 			
	 			CommunityActionEvent dbAction=new CommunityActionEvent();
	 			dbAction.deleteItemByTableType(sDomainName,(short)6,nId);
	 		}
	 	}
	 	else
	 	{
	 		// Ids are collected before the delete, since the query would find nothing afterwards.
	 		// They are then used to remove rows that refer to those messages.
	 		String sIds=getIDs(sDomainName,"select MessageID from "+TABLE_NAME+" where ReceiveUserID="+nUserId);
	 		nRet=deleteItem(sDomainName,"delete from "+TABLE_NAME+" where ReceiveUserID="+nUserId);
 			if(nRet>0 && sIds.length()>0)
	 		{
	 			deleteItem(sDomainName,"delete from "+TABLE_NAME+" where ReferenceID in ("+sIds+")");
	 		}
		}
	 	return nRet;
	 }
	 
	 public int cleanMessage(String sDomainName,int nReceiveUserID,String sCategory,int nExpiredDays )
	 {
		// Only messages already read are removed. An nExpiredDays above 0 further limits this to
		// messages created more than that many days ago.
		String sSql="delete from "+TABLE_NAME +" where ReadFlag!=0";
		if(nReceiveUserID>0)
			sSql+=" and ReceiveUserID="+nReceiveUserID;
		if(sCategory !=null)
			sSql+=" and Category='"+escapeLiteral(sCategory)+"'";
		if(nExpiredDays>0)
			sSql+=" and CreateDate<'"+Utilities.getOldDate(nExpiredDays)+"'";
		return deleteItem(sDomainName,sSql);	
	 }
	 
	 // nUserId=-1, no condition for nUserId
	 public int getReceivedTotal(String sDomainName,int nUserId,String sSinceDate)
	 {
		// Counts only inbox rows. An nUserId of 0 or less counts all users, and sSinceDate is an
		// inclusive lower bound on CreateDate.
		String sSql="select count(MessageID) from "+TABLE_NAME+" where Category='inbox'";
		 
		if( nUserId>0)
			sSql+=" and ReceiveUserID="+nUserId;
		if(sSinceDate !=null)
			sSql+=" and CreateDate>='"+escapeLiteral(sSinceDate)+"'";

		return getTotal(sDomainName,sSql);	
	 }
	 
	 public int getSentTotal(String sDomainName,int nUserId,String sSinceDate)
	 {
		String sSql="select count(MessageID) from "+TABLE_NAME+" where Category='inbox'";
		 
		if( nUserId>0)
			sSql+=" and SendUserID="+nUserId;
		if(sSinceDate !=null)
			sSql+=" and CreateDate>='"+escapeLiteral(sSinceDate)+"'";
		// Counts inbox rows whose sender is nUserId, leaving out messages a user sent to
		// themselves.
		sSql+=" and ReceiveUserID<>SendUserID";

		return getTotal(sDomainName,sSql);	
	 }
	 
	 public List getList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,String sCategory,short nReadFlag)
	 {
		 // A ReferenceID below 1 keeps only messages that do not refer to another one.
		 String sSql="select * from "+TABLE_NAME +" where ReferenceID<1";

		 if(nUserId>0)
			 sSql+=" and ReceiveUserID="+nUserId;
		 if(sCategory!=null)
			 sSql+=" and Category='"+escapeLiteral(sCategory)+"'";
		// A negative nReadFlag skips the read filter.
		if(nReadFlag>=0)
			 sSql+=" and ReadFlag="+nReadFlag;
		 	
 		int nStartRow=0;
		if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
			

		return getList(sDomainName,sSql,"CreateDate","DESC",nStartRow,nMaxPerPage,false,CommunityMessageInfo.class);
	 }
	 
	public String getTemplateContent(String sDomainName,String sGroupName,String sSubject)
	{
		// Looks up the Content of the letter with this subject under the auto-response named
		// sGroupName, then passes it through convertHtml.
		String sSql=Utilities.replaceContent(TEMPLATE_QUERY,"[$groupname$]",escapeLiteral(sGroupName));
		sSql=Utilities.replaceContent(sSql,"[$subject$]",escapeLiteral(sSubject));
		return Utilities.convertHtml(getOneFieldValue( sDomainName,sSql),false);
	}

	private static String escapeLiteral(String sValue)
	{
		if(sValue==null)
			return null;
		return sValue.replace("\\","\\\\").replace("'","''");
	}
	 
}
