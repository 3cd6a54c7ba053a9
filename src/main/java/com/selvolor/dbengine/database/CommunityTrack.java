/*
 * Builds SQL text for the CommunityTrack table and runs it through inherited DBCenter helpers such
 * as startTransaction, setItem, getItem, getList, getTotal, deleteItem and getIDs. An insert runs
 * inside a transaction and, when asked, reads back the largest TrackID as the new id. Reads turn
 * the stored Tag into m_Tag by dropping its first and last characters. Deleting tracks also
 * deletes, for each removed TrackID, its talk-back entries and its CommunityTrackEvent rows. List
 * queries combine user, friend, premium-user, access-mode and club filters, newest CreateDate
 * first, paged from row page*maxPerPage.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityTrack extends DBCenter{
	public static final String TABLE_NAME = "CommunityTrack";
	/**
	 * addItem runs this query through getTotal right after the insert, inside the transaction
	 * opened with the table name, and takes the maximum TrackID as the id of the row just written.
	 */
	public static final String GETID = "select max(TrackID) from " + TABLE_NAME;

	public CommunityTrack(){
	}
	
	// doubles backslashes and single quotes so the value can be used inside a quoted SQL literal
	private static String quoteSafe(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Returns the new TrackID when isGetSetID is true, 0 when the row is written without reading
	 * an id, and -1 when the transaction cannot start or setItem fails; on success the same value
	 * is stored in info.TrackID.
	 */
	public int addItem(String sDomainName, CommunityTrackInfo info, boolean isGetSetID){
		// if AccessMode is not set, use the default
      if(info.AccessMode <= 0) info.AccessMode = 1;
      
      if(info.PostToID < 0)
      	info.PostToID = 0;
      
      // The caller's tag text is kept in m_Tag before Tag is replaced by the getTags form, so the
      // object carries both the stored and the readable tag.
      info.m_Tag = info.Tag;
            
			int ret = -1;
			if (this.startTransaction(sDomainName, isGetSetID?CommunityTrack.TABLE_NAME:null)) {
			 	info.Tag = getTags(info.m_Tag);
			 	// check whether the title is repeated or not
        	 	String cond = "UserID=" + info.UserID + " and title='" + quoteSafe(info.Title)+"'";
 		    	if (setItem(sDomainName,info,CommunityTrack.TABLE_NAME, cond, true)) {
			 		if(isGetSetID)
			 			ret = this.getTotal(sDomainName, GETID);
			 		else
			 			ret = 0;					         		
			 		
			 		// Update the track id
   		       		info.TrackID = ret;
			 	}
 		    						
			 	// endTransaction runs whether or not setItem succeeded, so a failed insert still
			 	// closes the transaction it opened.
			 	this.endTransaction();
	        }
			return ret;
	}
	
	// returns the saved item, or null on failure
	public CommunityTrackInfo updateItem(String sDomainName, CommunityTrackInfo objCommunityTrack, boolean isGetSetID){
	    // Matches the row by TrackID. CreateDate is overwritten with the current time and
	    // LastAction with 1 before writing. With isGetSetID true the row is read back fresh by the
	    // same TrackID.
	    String cond = "TrackID="+objCommunityTrack.TrackID;
	 		
	    objCommunityTrack.CreateDate = Utilities.getTodayDateTime();
	    // Tag is rebuilt from m_Tag, so tag edits must go into m_Tag; a value written straight
	    // into Tag is replaced here.
	    objCommunityTrack.Tag = getTags(objCommunityTrack.m_Tag);
	    objCommunityTrack.LastAction = 1;
	    
	    if(!setItem(sDomainName, objCommunityTrack, CommunityTrack.TABLE_NAME, cond, false))
	    	return null;
		else{
			if(isGetSetID){
				cond = "select * from " + CommunityTrack.TABLE_NAME+ " where "+cond;
				return (CommunityTrackInfo) getItem(sDomainName, cond, new CommunityTrackInfo());
			}else
				return objCommunityTrack;					         	
		} 
	}
	
	public CommunityTrackInfo getItem(String sDomainName, int ID){
		String cond = "select * from "+CommunityTrack.TABLE_NAME+" where TrackID="+ID;
		CommunityTrackInfo ret = (CommunityTrackInfo) getItem(sDomainName, cond, new CommunityTrackInfo());
   		 
		// Tags of length 2 or less leave m_Tag as read; a stored Tag of length 5 gives its middle
		// 3 characters as m_Tag.
		if(ret != null && ret.Tag!= null && ret.Tag.length() > 2)
			ret.m_Tag = ret.Tag.substring(1, ret.Tag.length()-1);
   		
		return ret;
	}
		
	/**
	 * Serializes the track read by getItem(int), which has already filled m_Tag; a missing row
	 * reaches serialize2 as null.
	 */
	public String getJsonItem(String sDomainName, int ID, boolean includeTag){
		CommunityTrackInfo ret = this.getItem(sDomainName, ID);
		if(ret != null && includeTag){
			if(ret.Tag!= null && ret.Tag.length() > 2)
				ret.m_Tag = ret.Tag.substring(1, ret.Tag.length()-1);
           
			return JsonSerializer.serialize2(ret);
		}else
			return JsonSerializer.serialize2(ret);
	}

	// After the deletion, we need to delete the relative items.
	public int deleteItem(String sDomainName, int ID, int userID, int clubID){
		// Only one target is used, by priority: a non-negative ID deletes one track; otherwise a
		// positive userID deletes all of that user's tracks; otherwise a positive clubID deletes
		// all tracks posted to that club. With none set, 0 is returned and nothing else runs. The
		// result is the deleted row count.
		int ret = 0;
		String sIDs = null;
		
		if(ID >= 0){
			String condSql = "delete from "+CommunityTrack.TABLE_NAME +" where TrackID="+ID;
			if((ret=deleteItem(sDomainName,condSql)) > 0)
				sIDs = Integer.toString(ID);
		}
		else if(userID > 0){
			String condSql = "select TrackID from "+CommunityTrack.TABLE_NAME +" where UserID="+userID;
			// The ids are collected before the delete, since afterwards the rows and their
			// TrackIDs are gone; getIDs hands them back as one comma-separated string, split
			// below.
			sIDs = this.getIDs(sDomainName, condSql);
			// remove all tracks of the user
			condSql = "delete from "+CommunityTrack.TABLE_NAME +" where UserID="+userID;
			ret=deleteItem(sDomainName,condSql);
		}else if(clubID > 0){
			String condSql = "select TrackID from "+CommunityTrack.TABLE_NAME +" where PostToID="+clubID;
			sIDs = this.getIDs(sDomainName, condSql);
			// remove all tracks posted to the club
			condSql = "delete from "+CommunityTrack.TABLE_NAME +" where PostToID="+clubID;
			ret=deleteItem(sDomainName,condSql);
		}
        
		if(ret > 0 && sIDs != null){
			String[] arIDs = sIDs.split(",");
			CommunityTalkBack dbTalkBack = new CommunityTalkBack();
			CommunityTrackEvent dbEvent = new CommunityTrackEvent();
			for(int i = 0; i < arIDs.length; i++){
				// Each removed track loses its talk-back entries (type 18) and its events. Passing
				// -1 as the event id sends CommunityTrackEvent.deleteItem into its by-track
				// branch. An id that fails to parse becomes -1.
				dbTalkBack.deleteItem(sDomainName, (short) 18, Utilities.getInt(arIDs[i], -1));
				dbEvent.deleteItem(sDomainName, -1, Utilities.getInt(arIDs[i], -1));
			}
		}
		
		return ret;
	}
	
	/**
	 * Only the filters that are set are joined with "and": userID > 0, accessMode > 0 and a
	 * non-null sinceDate. For example, userID 5 and accessMode 2 give "select count(*) from
	 * CommunityTrack where UserID=5 and AccessMode=2".
	 */
	public int getTotal(String sDomainName, int userID, short accessMode, String sinceDate){
		String condSql = "select count(*) from "+CommunityTrack.TABLE_NAME;
		String cond = "";

		if(userID > 0)  
				cond += " UserID="+userID;	
		
		if(accessMode > 0){
			if(cond.length() > 0) cond += " and";
			cond += " AccessMode="+accessMode;
		}

		if(sinceDate != null){
			if(cond.length() > 0) cond += " and";
			cond += " CreateDate>='"+quoteSafe(sinceDate)+"'";
		}

		if(cond.length() > 0) condSql += " where "+cond;

		return this.getTotal(sDomainName, condSql);
	}
	
	/**
	 * uid picks the user filter. A positive uid with forFriendsOnly gives the friends' tracks of
	 * the last 7 days, and null when the user has no friends. A positive uid alone gives that
	 * user's own tracks, and 0 gives premium users' tracks.
	 */
	public List getList(String sDomainName, int uid, int page, int maxPerPage, int AccessMode, short SortField, boolean includeTag, boolean forFriendsOnly){
		String condSql = "select * from "+CommunityTrack.TABLE_NAME +" where ";
		
		// UserID = 0 returns the activities of premium users
		if(uid > 0){
			if(forFriendsOnly){
				CommunityUser dbUser = new CommunityUser();
				String fids = dbUser.getFriendIds(sDomainName, uid);
				if(fids.length() == 0) return null;			
				
				// Only for friends' latest activities
				condSql += "UserID in (" +fids +")";
					// getOldDate(7) is cut to its first 10 characters and given the time 00:00:01,
					// so the window opens at the start of the day seven days back.
					String cond = Utilities.getOldDate(7);
					cond = cond.substring(0,10);
					cond += " 00:00:01";
					condSql += " and CreateDate>='"+cond+"'";
			}else
				condSql += "UserID="+uid;						
		}
		else if(uid == 0){ 
			// for premium users only
			CommunityUser dbUser = new CommunityUser();
        	String ids = dbUser.getPremiumUserIds(sDomainName); 
        	if(ids != null && ids.length() > 0)
					condSql += " UserID in (" +ids+")";
		}
		// A negative uid, or uid 0 with no premium users, leaves the where clause empty; TrackID>0
		// fills it so the " and" clauses added below still form valid SQL.
		if(condSql.endsWith(" where "))
			condSql += "TrackID>0";
		
		String subCond = Utilities.getAccessModeQuery2("AccessMode", AccessMode);
		if(subCond.length() > 0) 
			condSql += " and "+subCond;		
       
		// The following is to skip those items those belonged to a group.
		if(page == -1000) page = 0;
		else condSql += " and PostToID=0";

		// With maxPerPage 0 or less, startRow stays 0; page 2 with maxPerPage 20 starts at row 40.
		int startRow = 0;
		if(maxPerPage > 0)
			startRow = page*maxPerPage;
		
		List ltInfo = getList(sDomainName, condSql, "CreateDate", "DESC", startRow, maxPerPage, false, CommunityTrackInfo.class);

		if(includeTag){
		  int len = ltInfo.size();
		  CommunityTrackInfo info = null;
		  for(int i = 0; i < len; i++){
			  info = (CommunityTrackInfo) ltInfo.get(i);
			  if(info.Tag != null && info.Tag.length() > 2)
				  info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		  }
		}

		return ltInfo;		
	}
	
	/**
	 * Only tracks posted to some club (PostToID>0) are listed, narrowed by uid and clubID when
	 * these are positive. Access mode goes through getAccessModeQuery, not the getAccessModeQuery2
	 * form used by getList.
	 */
	public List getListByClubs(String sDomainName, int uid, int clubID, int page, int maxPerPage, int AccessMode, boolean includeTag){
		String condSql = "select * from "+CommunityTrack.TABLE_NAME +" where PostToID>0";
				
		if(uid > 0)
			condSql += " and UserID="+uid;
		
		if(clubID > 0)  // club
			condSql += " and PostToID="+clubID;	
		
		String subCond = Utilities.getAccessModeQuery("AccessMode", AccessMode);
		if(subCond.length() > 0) 
			condSql += " and "+subCond;		
		
		int startRow = 0;
		if(maxPerPage > 0)
			startRow = page*maxPerPage;
		
		List ltInfo = getList(sDomainName, condSql, "CreateDate", "DESC", startRow, maxPerPage, false, CommunityTrackInfo.class);

		if(includeTag){
		  int len = ltInfo.size();
		  CommunityTrackInfo info = null;
		  for(int i = 0; i < len; i++){
			  info = (CommunityTrackInfo)ltInfo.get(i);
			  if(info.Tag != null && info.Tag.length() > 2)
				  info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		  }
		}

		return ltInfo;		
	}
		
	public static void main(String args[]){
		CommunityTrack dbTrack = new CommunityTrack();
	}
}
