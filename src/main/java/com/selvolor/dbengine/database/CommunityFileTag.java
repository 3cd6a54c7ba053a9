/*
 * Stores tag names attached to community files in the CommunityFileTag table. Each row links a
 * Name, the tagging UserID and the tagged file's ReferenceID. Every method builds a SQL string and
 * passes it to the inherited DBCenter helpers (setItem, getItem, getList, getTotal, deleteItem).
 * Some deletions reach into CommunityFile: removing the last row with a tag name, or a user's tag
 * by name, also removes files found through those tags.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityFileTagInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityFileTag extends DBCenter{
	public static final String TABLE_NAME ="CommunityFileTag";
	public static final String GETID = "select max(TagID) from CommunityFileTag";
	

	 /**
	  * Accepts several tag names in one string, separated by ';' or ','. The ';' is handed to
	  * replaceContent before the split on ','. Each trimmed piece becomes its own row, e.g. "red;
	  * blue,big" gives red, blue and big. The results of addItem are ignored, so this returns true
	  * even when a row fails.
	  */
	 public boolean insertItem(String sDomainName,String sName,int nUserId,int nFileId)
	 {
	 	String[] arName= Utilities.replaceContent(sName,";",",").split(",");
	 	for(int i=0;i<arName.length;i++)
	 	{
	 		CommunityFileTagInfo info= CommunityFileTagInfo.getInstance(true);
	 		info.Name=arName[i].trim();
	 		info.UserID=nUserId;
	 		info.ReferenceID=nFileId;
	 		addItem(sDomainName,info,false);
	 	}
	 	return true;
	 }
	 
	 /**assert (info!=null)*/
	 public int addItem(String sDomainName,CommunityFileTagInfo info,boolean bReturn)
	 {
	 	// Stays -1 when the transaction does not start or the insert fails; a successful insert
	 	// gives 0, or the new id when bReturn is set.
	 	int nFileTagId=-1;
		// The table name goes to startTransaction only when the id is to be read back, and GETID
		// takes max(TagID) before endTransaction runs.
		if(startTransaction(sDomainName,bReturn ?TABLE_NAME :null))
		{
			if(setItem(sDomainName,info,TABLE_NAME,null,true))
			{
				if(bReturn)
					nFileTagId=getTotal(sDomainName,GETID);
				else
					nFileTagId=0;
			}
			endTransaction();
		}
		return nFileTagId;
	 }
	 
	 
	 public CommunityFileTagInfo getItem(String sDomainName,int nID){
	 	String sSql="select * from "+TABLE_NAME+" where TagID="+nID;
	 	return (CommunityFileTagInfo)getItem(sDomainName,sSql,new CommunityFileTagInfo());
	 }
	 
	  
	 public int deleteItem(String sDomainName,int nId,int nUserId)
	 {
	 	int nRet=0;
	 	if(nId>=0)
	 	{
	 		// The row is loaded before it is deleted, because its Name and ReferenceID are needed
	 		// afterwards.
	 		CommunityFileTagInfo info=getItem(sDomainName,nId);
	 		if(info!=null)
	 		{
	 			String sDeleteSql="delete from "+TABLE_NAME+" where TagID="+nId;
	 			nRet=deleteItem(sDomainName,sDeleteSql);
	 			if(nRet>0)
	 			{
	 				// If no row with this tag name is left anywhere, the tagged file is removed
	 				// through CommunityFile.deleteFileFromTag.
	 				String sSql="select count(*) from "+TABLE_NAME +" where Name='"+escapeLiteral(info.Name)+"'";
	 				if(getTotal(sDomainName,sSql)<=0)
	 				{
	 					CommunityFile db= new CommunityFile();
	 					db.deleteFileFromTag(sDomainName,info.ReferenceID);
	 				}
	 			}
	 		}
	 		
	 	}
	 	else
	 	{
	 		// A negative nId means every tag owned by nUserId is removed instead of a single row.
	 		String sDeleteSql="delete from "+TABLE_NAME+" where UserID="+nUserId;
	 		nRet=deleteItem(sDomainName,sDeleteSql);
	 	}
	 	return nRet;
	 }
	
	public int deleteItem(String sDomainName,int nUserId,String sName)
	{
		// The file list is fetched before the tags go, because its query finds files through the
		// tag rows; nMaxPerPage -1 means all rows.
		List ltFile=getFileListByName(sDomainName,nUserId,0,-1,sName);
		
		String sDeleteSql="delete from "+TABLE_NAME+" where UserID="+nUserId+" and Name='"+escapeLiteral(sName)+"'";
		int nRet=deleteItem(sDomainName,sDeleteSql);
		if(nRet>0)
		{
			 CommunityFile db= new CommunityFile();
            // On success the result is CommunityFile.deleteItem's count for those files, not the
            // number of tag rows removed.
            return db.deleteItem(sDomainName,ltFile);
		}
		return nRet;	
	}
	
	public int deleteItem(String sDomainName,int nFileId)
	{
		String sDeleteSql="delete from "+TABLE_NAME+" where ReferenceID="+nFileId;
		return deleteItem(sDomainName,sDeleteSql);
	}
	
	public int deleteItemByIds(String sDomainName,String sFileIds)
	{
		String sIdList=CommunityFileShare.toIdList(sFileIds);
		// A null id list from toIdList ends the call with 0 rows deleted.
		if(sIdList==null)
			return 0;
		String sDeleteSql="delete from "+TABLE_NAME+" where ReferenceID in ("+sIdList+")";
		return deleteItem(sDomainName,sDeleteSql);
	}
	
	public int getTotal(String sDomainName,int nUserId)
	{
		String sSql="select count(TagID) from "+TABLE_NAME;
		 
		// An nUserId of 0 or less counts the tags of all users.
		if( nUserId>0)
		{
			sSql+=" where UserID="+nUserId;
		}
		return getTotal(sDomainName,sSql);	
	}
	
	 public List getList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,short nAccessMode)
	 {
		 String sSql="select * from "+TABLE_NAME;
		 String sCondition="";
		 if(nUserId>0)
			 sCondition+="UserId="+nUserId;
		 
		 String sSubCond=Utilities.getAccessModeQuery("PublishFlag",nAccessMode);
		 if(sSubCond.length()>0)
		 {
		 	if(sCondition.length()>0)
		 		sCondition+=" and ";
		 	sCondition+="ReferenceID in (select FileID from CommunityFile where "+sSubCond+")";
		 }
		 
		 if(sCondition.length()>0)
		 	sSql+=" where "+sCondition;
		 
		 // Grouping by Name returns one row per distinct tag name.
		 sSql+=" group by Name";
		 
		 int nStartRow=0;
		// Pages start at 0: page 2 with 20 per page begins at row 40, and an nMaxPerPage of 0 or
		// less starts at row 0.
		if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
		 
		 return getList(sDomainName,sSql,"CreateDate","DESC",nStartRow,nMaxPerPage,false,CommunityFileTagInfo.class);
	 }
	 
	 public List getListByFileId(String sDomainName,int nFileId)
	 {
	 	 String sSql="select * from "+TABLE_NAME +" where ReferenceID="+nFileId;
	 	 return getList(sDomainName,sSql,"Name","ASC",0,-1,false,CommunityFileTagInfo.class);
	 }
	 
	 public String getTagsByFileId(String sDomainName,int nFileId)
	 {
	 	List ltTag=getListByFileId(sDomainName,nFileId);
	 	// Returns null rather than an empty string when the file has no tags; otherwise the names
	 	// are sorted ascending and joined by commas, e.g. "art,music".
	 	if(ltTag==null|| ltTag.size()==0)
	 		return null;
	 	StringBuffer sbTag =new StringBuffer();
		for(int i=0;i<ltTag.size();i++)
		{
			CommunityFileTagInfo tagInfo=(CommunityFileTagInfo)ltTag.get(i);
			if(sbTag.length()>0)
				sbTag.append(",");
			sbTag.append( tagInfo.Name );
		}
	 return sbTag.toString();
	}
	
	public List getFileListByName(String sDomainName,int nUserId,int nPage,int nMaxPerPage,String sName)
	{
		 String sSql="select * from CommunityFile";
		 
		 if(nUserId>0)
			 sSql+=" where UserID="+nUserId+" and ";
		 else
		 	  sSql+=" where ";
		 
		 // Files are matched through tag rows with exactly this name and are listed by newest
		 // LastAccessDate first.
		 sSql+="FileId in (select ReferenceID from "+TABLE_NAME+" where Name='"+escapeLiteral(sName)+"')";
		 
		 int nStartRow=0;
		 if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
		 
		 return getList(sDomainName,sSql,"LastAccessDate","DESC",nStartRow,nMaxPerPage,false,CommunityFileInfo.class);
	}
	 
	 public List getListByClub(String sDomainName,int nClubId,int nPage,int nMaxPerPage,int nAccessMode,short nIncludeFlag)
	 {
		 String sSql="select * from CommunityFile where PostToID="+nClubId;
		 
		 int nStartRow=0;
		if(nMaxPerPage>0)
			nStartRow=nPage*nMaxPerPage;
			
		return getList(sDomainName,sSql,"CreateDate","DESC",nStartRow,nMaxPerPage,false,CommunityFileInfo.class);
	 }
	 
	/**
	 * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, e.g.
	 * O'Neil becomes O''Neil; null stays null.
	 */
	private static String escapeLiteral(String sValue)
	{
		if(sValue==null)
			return null;
		return sValue.replace("\\","\\\\").replace("'","''");
	}

}
