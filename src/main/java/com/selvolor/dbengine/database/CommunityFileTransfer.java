/*
 * Records file transfers in the CommunityFileTransfer table. They can be read back singly, by MD5,
 * in pages, or as a count-and-size summary. Queries are built as SQL strings and run through the
 * inherited DBCenter helpers, and main prints two sample summaries.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityFileTransfer extends DBCenter{
		public static final String TABLE_NAME ="CommunityFileTransfer";
		public static final String GETID = "select max(TransferID) from CommunityFileTransfer";
	
	public CommunityFileTransferInfo setItem(String sDomainName,CommunityFileTransferInfo info,boolean bAdd)
	{
		// Stays null when the transaction does not start or the write fails.
		CommunityFileTransferInfo newInfo=null;
		// The table name is passed to startTransaction only for inserts.
		if(startTransaction(sDomainName,bAdd ?TABLE_NAME :null))
		{
			
			if(bAdd)
			{
				if(setItem(sDomainName,info,TABLE_NAME,null,bAdd))
				{
					// An insert returns the caller's own info object, while an update reloads the
					// row by TransferID so that stored values come back.
					newInfo=info;
				}
			}
			else
			{
					
				String sCondition="TransferID="+info.TransferID;
				if(setItem(sDomainName,info,TABLE_NAME,sCondition,bAdd))
					newInfo=getItem(sDomainName,info.TransferID);
			}
			
			endTransaction();
		}
		return newInfo;
	}
	
	public CommunityFileTransferInfo getItem(String sDomainName,int nID){
	 	String sSql="select * from "+TABLE_NAME+" where TransferID="+nID;
	 	return (CommunityFileTransferInfo)getItem(sDomainName,sSql,new CommunityFileTransferInfo());
	 }
	 
	 public CommunityFileTransferInfo getItemByMd5(String sDomainName,String sMD5){
	 	String sSql="select * from "+TABLE_NAME+" where MD5='"+escapeLiteral(sMD5)+"'";
	 	return (CommunityFileTransferInfo)getItem(sDomainName,sSql,new CommunityFileTransferInfo());
	 }
	 
	 public int deleteItem(String sDomainName,int nId )
	 {
	 		String sDeleteSql="delete from "+TABLE_NAME+" where TransferID="+nId;
	 		return deleteItem(sDomainName,sDeleteSql);
	 }

	 public int getTotal(String sDomainName)
	 {
		 String sSql="select count(TransferID) from "+TABLE_NAME;
		 return getTotal(sDomainName,sSql);
		 
	 }
	 
	 public List getList(String sDomainName,int nPage,int nMaxPerPage)
	 {
		 String sSql="select * from "+TABLE_NAME;
		 
		 int nStartRow=0;
		if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
			
		return getList(sDomainName,sSql,"CreateDate","DESC",nStartRow,nMaxPerPage,false, CommunityFileTransferInfo.class);
	 }
	 
	/**nUserId=-1,no user condition*/
	public CommunityFileTransferInfo getSummary(String sDomainName,int nUserId,String sMethod, short nAccessMode,String sSinceDate)
	 {
		 // Yields one row whose m_Count and FileSize columns fill a CommunityFileTransferInfo.
		 String sSql="select count(*) as m_Count, sum(FileSize) as FileSize from "+TABLE_NAME;
		 
		 String sCondition="";
		 // Each filter is added only when given: nUserId and nAccessMode above 0, and sMethod and
		 // sSinceDate when non-null. For example, nUserId 5 with sMethod "Get" gives " where
		 // UserID=5 and Method='Get'".
		 if( nUserId>0)
			 sCondition=" UserID="+nUserId;
		 if(sMethod!=null)
		 {
		 	if(sCondition.length()>0)
				sCondition+=" and";
			sCondition+=" Method='"+escapeLiteral(sMethod)+"'";
		 }
		 if(nAccessMode>0)
		 {
		 	if(sCondition.length()>0)
				sCondition+=" and";
			sCondition+=" AccessMode="+nAccessMode;
		 }
		 if(sSinceDate!=null)
		 {
		  	if(sCondition.length()>0)
				sCondition+=" and";
			 // sSinceDate is compared as a string against AccessDate, and the bound is inclusive.
			 sCondition+=" AccessDate>='"+escapeLiteral(sSinceDate)+"'";
		 }
		 if(sCondition.length()>0)
		 	sSql+=" where"+sCondition;
		 
		 return (CommunityFileTransferInfo)getItem(sDomainName,sSql,new CommunityFileTransferInfo());		 
	}

	private static String escapeLiteral(String sValue)
	{
		if(sValue==null)
			return null;
		return sValue.replace("\\","\\\\").replace("'","''");
	}

	public static void main(String[] args)
	{
		CommunityFileTransfer db=new CommunityFileTransfer();
		
		// Passing -1 for the user and the access mode leaves those columns unfiltered; the first
		// call counts "Get" transfers since a given time, the second counts all "Put" transfers.
		CommunityFileTransferInfo info= db.getSummary("www.portal.example", -1,"Get",(short)-1,"2007-06-09 00:00:01");
		Utilities.dumpObject(info);
		info= db.getSummary("www.portal.example", -1,"Put",(short)-1,null);
		Utilities.dumpObject(info);
		
	}
}
