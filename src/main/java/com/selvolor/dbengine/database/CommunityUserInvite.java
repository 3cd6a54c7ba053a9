/*
 * Stores invitations keyed by inviter UserID, EMail and ClubID. ClubID 0 marks a non-club invite
 * (Type 0) and any other ClubID a club invite (Type 1). insertItem counts matching rows first, so
 * a repeat call with the same three values returns true without inserting. Lookups and deletes
 * build their where clauses from whichever of the three keys are supplied.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityUserInviteInfo;

import java.util.List;

public class CommunityUserInvite extends DBCenter {	
	public static final String TABLE_NAME = "CommunityUserInvite";
	
	public CommunityUserInvite(){
	}

	// doubles backslashes and single quotes so the value can be used inside a quoted SQL literal
	private static String quoteSafe(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * True both when the invite already exists and when the insert succeeds; false only when
	 * setItem fails.
	 */
	public boolean insertItem(String sDomainName, int userID, String eMail, int clubID){
		CommunityUserInviteInfo objInfo = null;
		
		// check if this email is existed or not
		String sql  = "select count(*) from " + CommunityUserInvite.TABLE_NAME+ " where UserID="+userID+" and EMail='"+quoteSafe(eMail)+"'"+" and ClubID="+clubID;
		int cnt = this.getTotal(sDomainName, sql);
		
		if(cnt > 0)
			return true;
		
		objInfo = CommunityUserInviteInfo.getInstance(true);
		objInfo.UserID  = userID;
		objInfo.EMail   = eMail;
		objInfo.Type    = clubID == 0 ? (short) 0 : (short) 1;
		objInfo.ClubID  = clubID; 
		
		return setItem(sDomainName,objInfo, CommunityUserInvite.TABLE_NAME, null, true);
	}
	
	public CommunityUserInviteInfo getItem(String sDomainName, int userID, String eMail, int clubID){
		String sql = "select * from "+CommunityUserInvite.TABLE_NAME +" where ";
		// A positive userID selects by user and ignores eMail; otherwise eMail is used. ClubId is
		// always added, so clubID 0 finds non-club invites.
		if (userID>0) sql += "UserID="+userID;
		else sql += "EMail='"+quoteSafe(eMail)+"'";
		
		sql += " and ClubId="+clubID;
		
		return (CommunityUserInviteInfo) getItem(sDomainName, sql, new CommunityUserInviteInfo());
	}
	
	public List getListItem(String sDomainName, int userID, String eMail, int clubID){
		// Only club invites (ClubID>0) are listed. A positive userID is used first, then a
		// non-null eMail, then clubID.
		String sql = "select * from " + CommunityUserInvite.TABLE_NAME + " where ClubID>0";
		if (userID>0) sql +=  " and UserID="+userID;
		else if(eMail != null) sql += " and EMail='"+quoteSafe(eMail)+"'";
		else sql += " and CLubID="+clubID;
			
		return getList(sDomainName, sql, false, CommunityUserInviteInfo.class);
	}
	
	public int deleteItem(String sDomainName, int nInviteId){
		String sql = "delete from "+CommunityUserInvite.TABLE_NAME+" where InviteID="+nInviteId;
		return this.deleteItem(sDomainName, sql);
	}

	public int deleteItem(String sDomainName, int userID, String eMail, int clubID){
      // The filters userID > 0, non-null eMail and clubID >= 0 are joined with "and". Passing
      // userID 0, a null eMail and a negative clubID gives a delete with no where clause, which
      // removes every row.
      String sql = "delete from "+CommunityUserInvite.TABLE_NAME ;
      String cond = "";
      if(userID > 0){ 
      	cond = "UserID="+userID;
      }
      
      if(eMail != null){
      	if(cond.length() > 0) cond += " and ";
      	cond += "EMail='"+quoteSafe(eMail)+"'";      	
      }
      
      if(clubID >= 0){
        	if(cond.length() > 0) cond += " and ";
        	cond += "ClubID="+clubID;
      }
      
      if(cond.length() > 0) sql += " where "+cond;
      
      return this.deleteItem(sDomainName, sql);
    }
}
