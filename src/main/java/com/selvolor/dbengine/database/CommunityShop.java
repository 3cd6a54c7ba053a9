/*
 * Stores and reads shop posts in a per-domain table through the inherited DBCenter helpers,
 * building each SQL string by concatenation with quoted text passed through escapeSql. A row can
 * point at another row through ReferenceID, which marks it as a "saved" copy; getSavedCount and
 * getSavedList read that link. deleteItem hands the link over to a surviving copy before removing
 * talk-back and poll rows keyed by type 2. Readers strip the first and last character of the
 * stored Tag into m_Tag, and list queries page by start row = page × page size.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommunityShop extends DBCenter
{
	public static final String TABLE_NAME = "CommunityShop";
    /**
     * Returns the largest ShopID; addItem reads it before ending its transaction to learn the ID
     * of the row it has just inserted.
     */
    public static final String GETID = "select max(ShopID) from " + TABLE_NAME;

   /*
    * Add an item into table. Returns the new ID when bReturn is set, 0 when not, -1 on failure.
    */
   public int addItem(String sDomainName, CommunityShopInfo info, boolean bReturn)
   {
   	   // -1 is the failure result and stays if the transaction cannot start or the insert fails.
   	   info.ShopID = -1;
   	   
   	   // The table name goes to startTransaction only when the new ID is wanted; endTransaction is
   	   // reached only when this returns true.
   	   if(startTransaction(sDomainName, bReturn ? CommunityShop.TABLE_NAME : null))
   	   {
   		   // Tag is rebuilt from the editable m_Tag by getTags before the row is written.
   		   info.Tag = getTags(info.m_Tag);
   		   if(setItem(sDomainName, info, CommunityShop.TABLE_NAME, null, true))
   		   {
   			   if(bReturn)
   			   {
   				   // For example, with existing IDs 7 and 12 and a new row given 13, max(ShopID)
   				   // returns 13.
   				   info.ShopID = getTotal(sDomainName, GETID);
   			   }
   			   else
   			   {
   			   	   // 0 signals success when the caller did not ask for the ID.
   			   	   info.ShopID = 0;
   			   }
   		   }
   		   
	       endTransaction();
   		}
   	
       return info.ShopID;
   }
    
   /*
    * Update an item in table. Returns null on failure, otherwise the (optionally reloaded) item.
    */
   public CommunityShopInfo updateItem(String sDomainName, CommunityShopInfo info, boolean bReturn)
   {
      // Only ShopID selects the row to change; the other fields of info are what get written.
      String sCondition = "ShopID=" + info.ShopID;
      
      info.Tag = getTags(info.m_Tag);
      // CreateDate is overwritten with the current date-time on every update, so lists sorted by
      // CreateDate DESC move an edited post to the front.
      info.LastAction = 1;
      info.CreateDate = Utilities.getTodayDateTime();
      
      // The last argument false makes setItem update the row matched by sCondition rather than
      // insert.
      if(!setItem(sDomainName, info, CommunityShop.TABLE_NAME, sCondition, false)) return null;
      if(bReturn)
      {
        // Reloading also fills m_SavedCount and m_Tag; without bReturn the caller's own modified
        // object comes back.
        return getItem(sDomainName, info.ShopID);
      }
      else
      {
        return info;
      }
   }

   /*
    * Query a item from table. If data not exist, return null;
    */
public CommunityShopInfo getItem(String sDomainName, int nID)
{
    String sSql = "select * from " + CommunityShop.TABLE_NAME + " where ShopID=" + nID;
    CommunityShopInfo info = (CommunityShopInfo)getItem(sDomainName, sSql, new CommunityShopInfo());
    if(info != null)
    {
          // m_SavedCount is the number of rows whose ReferenceID equals this ID.
          info.m_SavedCount = getSavedCount(sDomainName, nID);
          // Only a Tag longer than 2 is stripped; for example "xabcx" gives m_Tag "abc", while a
          // 2-character Tag leaves m_Tag as it was.
          if(info.Tag != null && info.Tag.length() > 2)
          {
            	info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);
          }
   	}
          
   	return info;
   }

   /*
    * Query a item from table and serialize it to JSON.
    */
public String getJsonItem(String sDomainName, int nID, boolean bIncludeTag)
{
   	// Unlike getItem, this does not fill m_SavedCount, and it strips tags only when bIncludeTag is
   	// set.
   	String sSql = "select * from " + CommunityShop.TABLE_NAME + " where ShopID=" + nID;
 	CommunityShopInfo info = (CommunityShopInfo)getItem(sDomainName, sSql, new CommunityShopInfo());
  	if(info != null && bIncludeTag)
   	{
         if(info.Tag != null && info.Tag.length() > 2)
         {
            	info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);
        }
    }
      
    return JsonSerializer.serialize2(info);
}

/**
 * Exactly one key is used, in this order: nId >= 0 deletes one row (0 included); otherwise a
 * positive nUserId deletes all of that user's rows; otherwise a positive nClubId deletes all rows
 * posted to that club. With none of these, nothing is deleted and 0 is returned.
 */
public int deleteItem(String sDomainName, int nId, int nUserId, int nClubId)
{
    // Collects the deleted ShopIDs as comma-separated text so their dependent data can be cleaned
    // up afterwards.
    String sIds = null;
    int nRet = 0;
       
       if(nId >= 0)
       {
         nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ShopID=" + nId);
         if(nRet > 0)
         {
          	 sIds = Integer.toString(nId);
         }
       }
       else if(nUserId > 0)
       {
         // The IDs are read before the delete, because the rows are gone afterwards.
         sIds = getIDs(sDomainName, "select ShopID from " + TABLE_NAME + " where UserID=" + nUserId);
         nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + nUserId);
         
        }
       else if(nClubId > 0)
       {
         sIds = getIDs(sDomainName, "select ShopID from " + TABLE_NAME + " where PostToID=" + nClubId);
         nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PostToID=" + nClubId);
        }
       
       // Cleanup runs only when something was deleted and its IDs are known.
       if(nRet > 0 && sIds != null)
       {
            String[] arId = sIds.split(",");
                   
        	CommunityPollItem dbPollItem = new CommunityPollItem();
 	    	CommunityTalkBack dbTalk = new CommunityTalkBack();
            for(int i = 0; i < arId.length; i++)
            {
    			// For each deleted ID, copies that saved it are re-pointed first, then talk-back
    			// and poll rows of type 2 for that ID are removed.
    			updateReferenceId(sDomainName, Integer.parseInt(arId[i]));
    			dbTalk.deleteItem(sDomainName, (short)2, Utilities.getInt(arId[i], -1));
    			dbPollItem.deleteItem(sDomainName, (short)2, Utilities.getInt(arId[i], -1));
            }
        }
       
       return nRet;
   }
   
   /*
    * Count matched data's total
    */
   public int getTotal(String sDomainName, int nUserId, String sCategory, short nAccessMode, String sSinceDate)
   {
      // Filters are joined with "and", each added only when given; for example nUserId 5 and
      // category "x" gives "select count(*) from CommunityShop where UserID=5 and Category='x'".
      // With no filters, all rows are counted.
      String sSql = "select count(*) from " + CommunityShop.TABLE_NAME;
      String sCondition = "";
      if(nUserId > 0)
         sCondition += " UserID=" + nUserId;
      if(sCategory != null)
      {
          if(sCondition.length() > 0) sCondition += " and";
          sCondition += " Category='" + escapeSql(sCategory) + "'";
      }
      
      if(nAccessMode > 0)
      {
          if(sCondition.length() > 0) sCondition += " and";
          sCondition += " AccessMode=" + nAccessMode;
      }
      
      if(sSinceDate != null)
      {
          if(sCondition.length() > 0) sCondition += " and";
          sCondition += " CreateDate>='" + escapeSql(sSinceDate) + "'";
      }
      
      if(sCondition.length() > 0)
        sSql += " where" + sCondition;
      
      return getTotal(sDomainName, sSql);
   }
   
   /*
 	 * Get a list of data.
 	 */
   public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, String sCategory, int nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
   {
    	// nUserId chooses the filter. A positive value with bFriends gives friends' posts from the
    	// last 7 days, and a positive value without it gives the user's own posts; neither of
    	// these excludes saved copies. A value of 0 gives top-level rows (ReferenceID<=0) from
    	// premium users, and a negative value gives all top-level rows.
    	String sSql = "select * from " + CommunityShop.TABLE_NAME;
    	String sSubCond = null;
    	int nStartRow;
     
    	if(nUserId > 0)
    	{
      	    if(bFriends)
      	    {
      	    	CommunityUser db = new CommunityUser();
      	    	String sFriendIds = db.getFriendIds(sDomainName, nUserId);
      	    	// With no friends the result is null, not an empty list.
      	    	if(sFriendIds.length() == 0) return null;
      	        sSql += " where UserID in (" + sFriendIds + ")";
      	        
      	        //Friend needs to be within last 7 days
        		String sWeekBeforeDate = Utilities.getOldDate(7).substring(0,10) + " 00:00:01";
                // The cutoff is the date part (first 10 characters) of getOldDate(7) followed by
                // the fixed time 00:00:01.
                sSql += " and CreateDate>='" + sWeekBeforeDate + "'";
               }
             	else
             	{
               	  sSql += " where UserID=" + nUserId;
             	}
    	}
    	else if(nUserId == 0)
    	{
      	    sSql += " where ReferenceID<=0";
      	    
      	     //在非登录时，需要去掉非预期用户帖子，只显示公开用户的帖子。
      	     CommunityUser db = new CommunityUser();
      	     String sPremiumIds = db.getPremiumUserIds(sDomainName);
      	     // When the premium ID list is null or empty, no user filter is added and every
      	     // top-level post is listed.
      	     if(sPremiumIds != null && sPremiumIds.length() > 0)
      	     {
      	     	sSql += " and UserID in (" + sPremiumIds +")";
      	     }
        }
        else
        {
             sSql += " where ReferenceID<=0";
        }
      
        if(sCategory != null)
        {
       		sSql += " and Category='" + escapeSql(sCategory) + "'";
        }
              
        sSubCond = Utilities.getAccessModeQuery2("AccessMode", nAccessMode);
        if(sSubCond.length() > 0)
        {
                sSql += " and " + sSubCond;
        }
       
       // -1000 marks the club page: it becomes page 0 and skips the PostToID=0 restriction so
       // club-posted shops are included. Any other page excludes them.
       if(nPage == -1000)
       {
           nPage = 0;
       }
       else
       {
           sSql += " and PostToID=0";      // in club page, no need to list shop posted on discussion
       }
       
       // For example, page 2 with 10 per page starts at row 20; a page size of 0 or less keeps the
       // start at 0.
       nStartRow = 0;
       if(nMaxPerPage > 0)
       	 nStartRow = nPage * nMaxPerPage;
       
       String sSortField = "CreateDate";
       String sSequence = "DESC";
       // nSortField 2 sorts by ViewCount; any other value sorts by CreateDate, always descending.
       if(nSortField == 2)
       {
    	   sSortField = "ViewCount";
       }
       
       List ltInfo = getList(sDomainName, sSql, sSortField, sSequence, nStartRow, nMaxPerPage, false, CommunityShopInfo.class);
       if(bIncludeTag)
       {
         for(int i = 0; i < ltInfo.size(); i++)
         {
         	CommunityShopInfo info = (CommunityShopInfo)ltInfo.get(i);
            if(info.Tag != null && info.Tag.length() > 2)
            {
            	info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);
            }
          }
       }
          
       return ltInfo;
   }
   
	/**
	 * Doubles each single quote and backslash, so O'Brien becomes O''Brien and a\b becomes a\\b;
	 * null stays null.
	 */
	private static String escapeSql(String s)
	{
		if(s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\'' || c == '\\') sb.append(c);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Sorts in place by m_SavedCount, ascending.
	 */
	private void sortRecords(List ltInfo)
	{
	        Collections.sort(ltInfo, new Comparator(){
	            public int compare(Object object1, Object object2) {
	            	CommunityShopInfo info1 = (CommunityShopInfo)object1;
	            	CommunityShopInfo info2 = (CommunityShopInfo)object2;
	                  return (info1.m_SavedCount - info2.m_SavedCount);
	            }});
	}
   
   /*
    * Update view count
    */
    public boolean updateViewCount(String sDomainName, int nID, int nCount)
    {
	   // Sets the absolute value nCount rather than adding to the stored count.
	   String sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set ViewCount=" + nCount + " where ShopID=" + nID;
	   
	   return (updateItem(sDomainName, sUpdateSql) > 0);
    }
   
   /*
    * Get view count
    */
    public int getViewCount(String sDomainName, int nID)
    {
         String sSql = "select ViewCount from " + CommunityShop.TABLE_NAME + " where ShopID=" + nID;
         
         // getTotal here returns the single ViewCount value of the row.
         return getTotal(sDomainName, sSql);
    }

   /*
    * Set reference ID
    */
    public boolean setReferenceID(String sDomainName, int nID, int nReferenceID)
    {
	   String sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set ReferenceID=" + nReferenceID + " where ShopID=" + nID;
	   
	   return (updateItem(sDomainName, sUpdateSql) > 0);
   }

/*
 * Get count of "saved" on this item. 
 */
    public int getSavedCount(String sDomainName, int nID)
    {
         String sSql = "select count(*) from " + CommunityShop.TABLE_NAME + " where ReferenceID=" + nID;
         
         return getTotal(sDomainName, sSql);
   }
   
    /*
     * Get the users who saved this item.
     */
    public List getSavedList(String sDomainName, int nID)
    {
    	    // Joins users to the shop rows that saved this item, so a user appears once per saved
    	    // copy.
    	    String sSql = "select A.UserID,EMail,FirstName,LastName,NickName,UserCode,Active,PostToFlags,A.Url,UrlBackGround,UserType,ShowFeed,A.CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends"
    	    	 + " from CommunityUser A," + CommunityShop.TABLE_NAME + " B"
    	    	 + " where B.ReferenceID=" + nID 
    	    	 + " and A.UserID=B.UserID";
            return getList(sDomainName, sSql, false, CommunityUserInfo.class);
    }

    /*
     * Update access mode of a row.
     */
     public boolean updateAccessMode(String sDomainName, int nID, short nMode)
     {
        String sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set AccessMode=" + nMode + " where ShopID=" + nID;
        
        return (updateItem(sDomainName, sUpdateSql) > 0);
     }

     /*
      * Update access mode of all rows of a user.
      */
       public boolean updateAccessModeByUserId(String sDomainName, int nUserId, short nMode)
       {
          String sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set AccessMode=" + nMode + " where UserID=" + nUserId;
          
          return (updateItem(sDomainName, sUpdateSql) > 0);
       }

     
     
   /*
    * Hand the references of a deleted item over to the first item that saved it.
    */
   private boolean updateReferenceId(String sDomainName, int nId)
   {
    	CommunityActionCount db = new CommunityActionCount();
    	// Action counts of type 2 for the deleted ID are removed first.
    	db.deleteCount(sDomainName, (short)2, nId);
    	
     	// The copy the database returns first becomes the new original: its ReferenceID is
     	// cleared, then the remaining copies point to it. For example, copies 15, 16 and 17 of
     	// deleted item 9 leave 15 top-level, with 16 and 17 referencing 15.
     	int nShopId = getID(sDomainName, "select ShopID from " + CommunityShop.TABLE_NAME + " where ReferenceID=" + nId + " limit 0,1");
     	if(nShopId > 0)
     	{
           String sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set ReferenceID=0 where ShopID=" + nShopId;
           if(updateItem(sDomainName, sUpdateSql) > 0)
           {
           	sUpdateSql = "update " + CommunityShop.TABLE_NAME + " set ReferenceID=" + nShopId + " where ReferenceID=" + nId;
           	updateItem(sDomainName, sUpdateSql);
            return true;
           }
       }
       
       // false when no copy exists or clearing the first copy's reference changes no row.
       return false;    	
   }

   /*
    * Get a list of data posted to clubs.
    */
   public List getListByClubs(String sDomainName, int nUserId, int nClubId, int nPage, int nMaxPerPage, int nAccessMode, boolean bIncludeTag)
   {
       // Only rows posted to a club are listed; user, club and access-mode filters narrow this
       // further.
       String sSql = "select * from " + CommunityShop.TABLE_NAME + " where PostToID>0";
       if(nUserId > 0)
       {
           sSql += " and UserID=" + nUserId;
       }
       if(nClubId > 0)
       {
           sSql += " and PostToID=" + nClubId;
       }

       // This uses getAccessModeQuery, while getList uses getAccessModeQuery2.
       String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
       if(sSubCond.length() > 0)
       {
           sSql += " and " + sSubCond;
       }

       int nStartRow = 0;
       if(nMaxPerPage > 0)
       	 nStartRow = nPage * nMaxPerPage;

       List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityShopInfo.class);
       if(bIncludeTag)
       {
         for(int i = 0; i < ltInfo.size(); i++)
         {
         	CommunityShopInfo info = (CommunityShopInfo)ltInfo.get(i);
            if(info.Tag != null && info.Tag.length() > 2)
            {
            	info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);
            }
          }
       }

       return ltInfo;
   }
}
