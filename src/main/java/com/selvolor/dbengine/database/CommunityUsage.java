/*
 * Records login sessions in CommunityUsage. login inserts a row stamped with the current
 * LoginDate. logout fills LogoutWay and LogoutDate on the row for a session id whose LogoutDate is
 * still null, and getItem finds that same open row. getLatestItem reuses getList with page 0 and
 * one row to fetch a user's newest ended session of a given UsageType. Deletes and counts work by
 * UsageID or UserID.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityUsageInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityUsage extends DBCenter{	
	public static final String TABLE_NAME = "CommunityUsage";
	public static final String GETID = "select max(UsageID) from " + TABLE_NAME;
	
	public CommunityUsage(){
	}

	// doubles backslashes and single quotes so the value can be used inside a quoted SQL literal
	private static String quoteSafe(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	// isGetSetID is need to be true with an auto increase ID is returned
    public int login(String sDomainName, CommunityUsageInfo objCommunityUsage, boolean isGetSetID){
		// Returns max(UsageID) as the new id when isGetSetID is true, 0 when no id is read, and -1
		// when the transaction or insert fails; the id is not written back into the object.
		int ret = -1;
        objCommunityUsage.LoginDate = Utilities.getTodayDateTime();
		if (this.startTransaction(sDomainName, isGetSetID?CommunityUsage.TABLE_NAME:null)) {
 		    if(setItem(sDomainName,objCommunityUsage,CommunityUsage.TABLE_NAME, null, true)){
 		    	if(isGetSetID)
		 		    ret = this.getTotal(sDomainName, GETID);
 		    	else
 		    		ret = 0;
 		    } 
 		    						
		 	this.endTransaction();
        } 
	 
		return ret;
	}
	  
    // usage record of the session
    public CommunityUsageInfo getItem(String sDomainName, String sid){
	   String condSql = "select * from "+CommunityUsage.TABLE_NAME+" where SessionID='"+quoteSafe(sid)+"' and LogoutDate is null";
	   return (CommunityUsageInfo) getItem(sDomainName, condSql, new CommunityUsageInfo());
    }
    
	public boolean logout(String sDomainName, String sid, short LogoutWay){
		String condSql = "update "+CommunityUsage.TABLE_NAME+" set LogoutWay="+LogoutWay+",LogoutDate='"+Utilities.getTodayDateTime()+"' where SessionID='"+quoteSafe(sid)+"' and LogoutDate is null";
	   
		// True when at least one open row for the session was updated. A second logout for the
		// same session finds no row with a null LogoutDate and returns false.
		if(updateItem(sDomainName, condSql)>0)
			 return true;
		else
			 return false;		
	}

	public CommunityUsageInfo getLatestItem(String sDomainName, int userID, short UsageType){
		// getList sorts by LoginDate descending, so the first row is the newest. For userID > 0
		// only rows with LogoutWay>0 count; for userID 0 the newest row of any user is returned.
		List ltUsage = this.getList(sDomainName, userID, 0, 1, UsageType);
		
		if (ltUsage == null || ltUsage.size() == 0)
			return null;
		
		return (CommunityUsageInfo) ltUsage.get(0);
	}
    
    public int deleteItem(String sDomainName, int idx, int userID){
	   // A positive idx deletes that single row and ignores userID; otherwise every row of userID
	   // is deleted.
	   String condSql = "delete from "+CommunityUsage.TABLE_NAME+" where UserID="+userID;
	   if(idx > 0)
	       condSql = "delete from "+CommunityUsage.TABLE_NAME+" where UsageID="+idx;
	   
	   return this.deleteItem(sDomainName, condSql);     
    }
        
    public int getTotal(String sDomainName, int userID){
      String condSql = "select count(*) from "+CommunityUsage.TABLE_NAME;
      
      if(userID > 0)
     
      	 condSql += " where UserID="+userID;

      return this.getTotal(sDomainName, condSql);    
    }

    public List getList(String sDomainName, int owner_id, int page, int maxPerPage, short UsageType){
	    String cond = "select * from "+CommunityUsage.TABLE_NAME;
	
	    // A positive owner_id limits the list to that user's rows with LogoutWay>0, and UsageType
	    // >= 1 narrows it further. Otherwise every row is listed and UsageType is ignored.
	    if(owner_id > 0){ 
       
	        cond += " where UserId="+owner_id;
	        cond += " and LogoutWay>0";
	        if(UsageType >= 1) 
		        cond += " and UsageType="+UsageType;
	    }
    
        int startRow = 0;
	    if(maxPerPage > 0)
	      startRow = page*maxPerPage;

	    return this.getList(sDomainName, cond, "LoginDate", "DESC", startRow, maxPerPage, false, CommunityUsageInfo.class);
    }

    public static void main(String args[]) {
   	 CommunityUsage db = new CommunityUsage();
   	 // Reads the newest type-1 usage row of user 2 on a sample domain and prints its fields.
   	 CommunityUsageInfo info = db.getLatestItem("www.demo-site.example", 2, (short)1);
   	 Utilities.dumpObject(info);
    }
}
