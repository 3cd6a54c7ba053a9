/*
 * Adds, updates, reads, counts, lists and deletes rows of the CommunityGroup table through the
 * inherited DBCenter helpers. Rows are keyed by GroupID and filtered by owner UserID.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityGroupInfo;

import java.util.List;

public class CommunityGroup extends DBCenter{
	public static final String TABLE_NAME ="CommunityGroup";
	public static final String GETID = "select max(GroupID) from CommunityGroup";
	
	public int addItem(String sDomainName,CommunityGroupInfo info,boolean bReturn)
	 {
	 	int nGroupId=-1;
		// The new id is read as max(GroupID) inside the transaction, and only when bReturn is set.
		// A result of -1 means failure, and 0 means success without an id.
		if(startTransaction(sDomainName,bReturn ?TABLE_NAME :null))
		{
			if(setItem(sDomainName,info,TABLE_NAME,null,true))
			{
				if(bReturn)
					nGroupId=getTotal(sDomainName,GETID);
				else
					nGroupId=0;
			}
			endTransaction();
		}
		return nGroupId;
	 }
	 
	 public CommunityGroupInfo updateItem(String sDomainName,CommunityGroupInfo info,boolean bReturn)
	 {
		String sCondition="GroupID="+info.GroupID;
		// With bReturn the row is reloaded from the table; otherwise the caller's object comes
		// back unchanged, and a failed write gives null.
		if(setItem(sDomainName,info,TABLE_NAME,sCondition,false))
		{
			if(bReturn)
				return getItem(sDomainName,info.GroupID);
			else
				return info;
		}
		else
			return null;
	 }
	 
	 public CommunityGroupInfo getItem(String sDomainName,int nID){
	 	String sSql="select * from "+TABLE_NAME+" where GroupID="+nID;
	 	return (CommunityGroupInfo)getItem(sDomainName,sSql,new CommunityGroupInfo());
	 }
	 
	  
	 public int deleteItem(String sDomainName,int nId,int nUserId)
	 {
	 	String sDeleteSql;
	 	// A negative nId deletes every group of nUserId instead of one group.
	 	if(nId>=0)
	 		sDeleteSql="delete from "+TABLE_NAME+" where GroupID="+nId;
		else
			sDeleteSql="delete from "+TABLE_NAME+" where UserID="+nUserId;
		return deleteItem(sDomainName,sDeleteSql);
	 }
	 
	 public int getGroupTotal(String sDomainName,int nUserId)
	 {
		 String sSql="select count(GroupID) from "+TABLE_NAME;
		 if( nUserId>0)
		 {
				sSql+=" where UserID="+nUserId;
		}
		return getTotal(sDomainName,sSql);
	 }
	 
	 public List getList(String sDomainName,int nUserId,int nPage,int nMaxPerPage)
	 {
		 String sSql="select * from "+TABLE_NAME;
		 if(nUserId >0)
		 	sSql+=" where UserID="+nUserId;
		 
		 int nStartRow=0;
		// Pages are zero-based: page 1 with 10 per page starts at row 10, with the newest
		// CreateDate first.
		if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
			
		return getList(sDomainName,sSql,"CreateDate","DESC",nStartRow,nMaxPerPage,false,CommunityGroupInfo.class);
	 }
}
