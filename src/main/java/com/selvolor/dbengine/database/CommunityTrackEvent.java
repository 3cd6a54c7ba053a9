/*
 * Builds SQL for the CommunityTrackEvent table through DBCenter helpers. Before each insert, any
 * event with the same MD5 recorded today is deleted, so a repeated event replaces the earlier one
 * for that day. The new EventID is read back as max(EventID) inside the insert transaction. Lists
 * are per track, newest EventDate first, optionally bounded by a date range that getListRange
 * derives from a DateFrame code and by the NewFile flag. CommunityTrack.deleteItem calls
 * deleteItem with nID -1 to clear a removed track's events.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityTrackEventInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityTrackEvent extends DBCenter{
	public static final String TABLE_NAME = "CommunityTrackEvent";
	public static final String GETID = "select max(EventID) from " + TABLE_NAME;

	public CommunityTrackEvent(){
	}
	
	// doubles backslashes and single quotes so the value can be used inside a quoted SQL literal
	private static String quoteSafe(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Returns the new EventID, 0 when no id is read, or -1 on failure, and stores that value in
	 * info.EventID on success. checkSameEvent runs before the transaction opens, so an earlier
	 * event deleted there stays deleted even if the insert then fails.
	 */
	public int addItem(String sDomainName, CommunityTrackEventInfo info, boolean isGetSetID){
		checkSameEvent(sDomainName, info);      
            
			int ret = -1;
			if (this.startTransaction(sDomainName, isGetSetID?CommunityTrackEvent.TABLE_NAME:null)) {
 		    	if (setItem(sDomainName,info,CommunityTrackEvent.TABLE_NAME, null, true)) {
			 		if(isGetSetID)
			 			ret = this.getTotal(sDomainName, GETID);
			 		else
			 			ret = 0;
			 		
			 		// Update the event id
			 		info.EventID = ret;			 		
 		    	}
 		    						
			 	this.endTransaction();
	         }			  
	         
			return ret;
	}
	
	// remove today's events with the same MD5
	private int checkSameEvent(String sDomainName,  CommunityTrackEventInfo info){
		 if(info.MD5 != null){
			 // "Today" is matched by comparing the first 10 characters of EventDate with those of
			 // getTodayDateTime(). The deleted row count is returned; a null MD5 skips the check
			 // and yields 0.
			 String condSql = "delete from "+CommunityTrackEvent.TABLE_NAME+" where MD5='"+quoteSafe(info.MD5)+"' and SUBSTRING(EventDate,1,10)='"+Utilities.getTodayDateTime().substring(0,10)+"'";
			 return deleteItem(sDomainName,condSql);
		 }else
			 return 0;
	}
	
	public CommunityTrackEventInfo updateItem(String sDomainName, CommunityTrackEventInfo objCommunityTrackEvent, boolean isGetSetID){
	    // Writes the object over the row with its EventID and sets no fields first. On success it
	    // returns either a copy read back by EventID (isGetSetID true) or the passed object
	    // itself.
	    String cond = "EventID="+objCommunityTrackEvent.EventID;
	    	
	    if(!setItem(sDomainName, objCommunityTrackEvent, CommunityTrackEvent.TABLE_NAME, cond, false))
	    	return null;
		else{
			if(isGetSetID){
				cond = "select * from " + CommunityTrackEvent.TABLE_NAME+ " where "+cond;
				return (CommunityTrackEventInfo) getItem(sDomainName, cond, new CommunityTrackEventInfo());
			}else
				return objCommunityTrackEvent;					         	
		} 
	}
	
	public CommunityTrackEventInfo getItem(String sDomainName, int ID){
		String cond = "select * from "+CommunityTrackEvent.TABLE_NAME+" where EventID="+ID;
		return (CommunityTrackEventInfo) getItem(sDomainName, cond, new CommunityTrackEventInfo());
	}
	
	public String getJsonItem(String sDomainName, int nID){
		CommunityTrackEventInfo ret = this.getItem(sDomainName, nID);
		return JsonSerializer.serialize2(ret);
	}

	/**
	 * A non-negative nID deletes that one event. Otherwise a positive trackID deletes every event
	 * of that track. Otherwise nothing is deleted and 0 is returned. The result is the deleted row
	 * count.
	 */
	public int deleteItem(String sDomainName, int nID, int trackID){
		int ret = 0;
		String ids = null;
		
		if(nID >= 0){
			String condSql = "delete from "+CommunityTrackEvent.TABLE_NAME +" where EventID="+nID;
			if((ret=deleteItem(sDomainName,condSql)) > 0)
				ids = Integer.toString(nID);
		}
		else if(trackID > 0){
			String condSql = "select EventId from "+CommunityTrackEvent.TABLE_NAME +" where TrackID="+trackID;
			ids = this.getIDs(sDomainName, condSql);
			// remove all events of the track
			condSql = "delete from "+CommunityTrackEvent.TABLE_NAME +" where TrackID="+trackID;
			ret=deleteItem(sDomainName,condSql);
		}
		
		return ret;
	}
	
	/**
	 * TrackID and EventDate filters are added only when trackID > 0 or sinceDate is non-null, and
	 * are joined with "and". With neither set, every event is counted.
	 */
	public int getTotal(String sDomainName, int trackID, String sinceDate){
		String condSql = "select count(*) from "+CommunityTrackEvent.TABLE_NAME;
		String cond = "";

		if(trackID > 0)  
				cond += " TrackID="+trackID;	
		
		if(sinceDate != null){
			if(cond.length() > 0) cond += " and";
			cond += " EventDate>='"+quoteSafe(sinceDate)+"'";
		}

		if(cond.length() > 0) condSql += " where "+cond;

		return this.getTotal(sDomainName, condSql);
	}	
	
	public List getList(String sDomainName, int nTrackID,int EventID, int page, int maxPerPage, String from, String to, short NewFileOption){
		// EventID is a lower bound, so passing 0 lists every event of the track. A null from
		// buildDateRangeSql leaves dates unbounded, and a negative NewFileOption drops the NewFile
		// filter.
		String cond = "select * from "+CommunityTrackEvent.TABLE_NAME +" where TrackID="+nTrackID +" and EventID>="+EventID;
		
		// restrict to the date range
		String subCond = Utilities.buildDateRangeSql("EventDate", from, to);
		if(subCond != null)
			cond += " and "+subCond;
		
		if(NewFileOption >= 0)
			cond += " and NewFile="+NewFileOption;
		
		int startRow = 0;
		if(maxPerPage > 0)
			startRow = page*maxPerPage;
		
		return getList(sDomainName, cond, "EventDate", "DESC", startRow, maxPerPage, false, CommunityTrackEventInfo.class);
	}
	
	/**
	 * Codes 3 and 4 cut getOldDate to its first 10 characters, the date part. Code 3 has no lower
	 * bound; code 4 runs from seven days back to today. Any code outside 1 to 4 leaves both bounds
	 * null, which gives the track's full history.
	 */
	public List getListRange(String sDomainName, int nTrackID, int EventID, int page, int maxPerPage, short DateFrame, short NewFileOption){
		String from = null;
		String to   = null;
		// 1:Today; 2:Yesterday; 3: Up to 2 days ago; 4: Recent 1 week
		if(DateFrame == 1)
			from = to = Utilities.getTodayDate(true);
		else if(DateFrame == 2)
			from = to = Utilities.getYesterdayDate(true);		
			else if(DateFrame == 3){
				from = null;
				to = Utilities.getOldDate(2);
				to = to.substring(0,10);
			}else if(DateFrame == 4){
			    from = Utilities.getOldDate(7);
				from = from.substring(0,10);
				to = Utilities.getTodayDate(true);
			}
		return this.getList(sDomainName, nTrackID, EventID, page, maxPerPage, from, to, NewFileOption);
	}
		
	public static void main(String args[]){
		CommunityTrackEvent dbTrackEvent = new CommunityTrackEvent();
	}
}
