/*
 * Keeps newsletter subscriptions in the NewsLetter table, each tied to a group in NewsLetterGroup.
 * setItem checks that the group exists, writes the row and returns it reloaded with the group's
 * name. addNew adds an insert-or-update by e-mail on top of setItem and reports the outcome as a
 * small numeric code.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityMailListInfo;
import com.selvolor.dbengine.util.Errors;
import com.selvolor.dbengine.util.Utilities;

public class CommunityMailList extends DBCenter{
	public static final String TABLE_NAME ="NewsLetter";
	/**Add or update an entry, return info[m_GroupName will not be null] after succeeding, otherwise return null*/
	public CommunityMailListInfo setItem(String sDomainName,CommunityMailListInfo info,boolean bAdd)
	{
			//check if the group exits
			String sGroupSql="select Name from NewsLetterGroup where GroupID="+info.GroupID;
			String sGroupName=getOneFieldValue(sDomainName,sGroupSql);
			// A missing group stops the write and leaves the reason in m_sLastError and
			// m_nLastErrorNo for the caller.
			if(sGroupName==null){
				m_sLastError="The Group is not existing. ";
				m_nLastErrorNo=Errors.ERROR_GETGROUP;
				return null;
			}
			
			String sCondition=null;
			if(!bAdd)//for update
				sCondition ="NewslID="+info.NewslID; 
			else
				sCondition ="EMail='"+escapeLiteral(info.EMail)+"'"+" and GroupID="+info.GroupID; 
			
			if(!setItem(sDomainName,info,TABLE_NAME,sCondition,bAdd))
			{
				return null;
			}
			else
			{
				CommunityMailListInfo newInfo;
				if(bAdd)
					newInfo=(CommunityMailListInfo)getItem(sDomainName,"Select * from "+TABLE_NAME+" where "+sCondition,new CommunityMailListInfo());
				else
					newInfo=getItem(sDomainName,info.NewslID,null);
				if(newInfo!=null)
					newInfo.m_GroupName=sGroupName;
				return newInfo;
			}
	}
	
	public String getGroupName(String sDomainName,int nGroupId)
	{
			//check if the group exits
			String sGroupSql="select Name from NewsLetterGroup where GroupID="+nGroupId;
			return getOneFieldValue(sDomainName,sGroupSql);
	}
	
	/**[nID=-1 with specified sEMail,otherwise with nID]*/
	public CommunityMailListInfo getItem(String sDomainName,int nID,String sEMail)
	{
	 	String sSql;
	 	// Any nID other than -1 looks up by id; -1 matches on e-mail instead.
	 	if(nID!=-1)
	 		sSql="Select * from "+TABLE_NAME +" where NewslID="+nID;
	 	else
	 		sSql="Select * from "+TABLE_NAME +" where EMail='"+escapeLiteral(sEMail)+"'";
	 	return (CommunityMailListInfo)getItem(sDomainName,sSql,new CommunityMailListInfo());
	 }
	
	 public int addNew(String sDomainName,CommunityMailListInfo info)
	 {
	 	// Returns 0 when a new row is added, 1 when an existing e-mail's Subscribe value changed,
	 	// 2 when it already matched, and 3 when the write fails. The lookup is by e-mail alone,
	 	// across all groups.
	 	CommunityMailListInfo oldInfo=getItem(sDomainName,-1,info.EMail);
	 	if(oldInfo==null)//no email recorded
	 	{
	 			info.CreateDate=Utilities.getTodayDateTime();
	 			CommunityMailListInfo newInfo=setItem(sDomainName,info,true);
	 			if(newInfo!=null)
	 				return 0;
	 			else
					return 3;
	 	}
	 	else
	 	{
	 		if(oldInfo.Subscribe==info.Subscribe) 
	 			return 2;
	 		// Updates every row with this e-mail, and Yourname changes only when a new one is
	 		// given.
	 		String sUpdateSql="update "+TABLE_NAME +" set Subscribe="+info.Subscribe;
	 		if(info.Yourname!=null)
	 			sUpdateSql+=",Yourname='"+escapeLiteral(info.Yourname)+"'";
	 		sUpdateSql+=" where Email='"+escapeLiteral(info.EMail)+"'";
	 		if(updateItem(sDomainName,sUpdateSql)>0)
	 			return 1;
	 		else
	 			return 3; 
	 	}
	 }
	 
	 public int deleteItem(String sDomainName,int nNewslID)
	 {
	 		String sDeleteSql="delete from "+TABLE_NAME+" where NewslID="+nNewslID;
	 		return deleteItem(sDomainName,sDeleteSql);
	 }

	private static String escapeLiteral(String sValue)
	{
		if(sValue==null)
			return null;
		return sValue.replace("\\","\\\\").replace("'","''");
	}

}
