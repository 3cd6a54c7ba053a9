/*
 * Stores, looks up, searches and deletes community member accounts, and builds the HTML activity
 * summaries mailed to administrators and members. Every method runs SQL through the inherited
 * DBCenter helpers (getItem, getList, getTotal, doAction and the transaction calls) against the
 * database picked by the domain name. Two static maps cache loaded users by id and by user code
 * for all instances; setItem and getItem fill them, while deleteItem and a premium upgrade evict
 * entries. getMemberMessage depends on toBePremiumMember and getTotalItemsOfTables, and it may
 * write a premium upgrade to the user row as a side effect of building the mail.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds no per-user state of its own, so callers create one wherever needed, as
 * getUserIDByMD5 and main do; the user caches are static and shared by every instance.
 */
public class CommunityUser extends DBCenter
{
	public final static String TABLE_NAME = "CommunityUser";

    /**
     * Maps the decimal UserID string, for example "42", to its CommunityUserInfo. Each get or put
     * is synchronized on the map, but a cache miss followed by a database load and a put is not
     * atomic, so two threads can both load the same user and the later put wins.
     */
    private static Map m_hmAllUser = Collections.synchronizedMap (new HashMap());
    /**
     * Maps UserCode to the same CommunityUserInfo object that m_hmAllUser holds, so both maps must
     * be updated or evicted together.
     */
    private static Map m_hmAllMd5 = Collections.synchronizedMap (new HashMap());
    
    /**
     * After an insert, setItem reads the new user's id back as the largest UserID in the table,
     * within the same transaction as the insert.
     */
    public final static String GETID = "select max(UserID) from CommunityUser";
    public final static String GETTOTALONLINEUSER = "select count(*) from CommunityActiveUser";
    public final static String GETUSERSQL = "select UserID,EMail,Password,FirstName,LastName,NickName,UserCode,Active,PostToFlags,Url,UrlBackGround,UserType,ShowFeed,CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends from CommunityUser";
    /**
     * Same column list as GETUSERSQL, with the shared columns qualified by alias A so the query
     * can be joined with another table.
     */
    public final static String GETUSERSQL2 = "select A.UserID,EMail,Password,FirstName,LastName,NickName,UserCode,Active,PostToFlags,A.Url,UrlBackGround,UserType,ShowFeed,A.CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends from CommunityUser A";

    /**
     * Templates for the premium upgrade notice; toBePremiumMember replaces <$expireddate$> with
     * the new expiry date and <$members$> or <$items$> with the count that qualified.
     */
    private final static String TOBE_PREMIUMMEMBER1 = "<B>Congratulation!</B> You are free upgrade to 1 year premium member ($99 value) until <$expireddate$> because you have <$members$> members sign up in your page.";
    private final static String TOBE_PREMIUMMEMBER2 = "<B>Congratulation!</B> You are free upgrade to 1 year premium member ($99 value) until <$expireddate$> because you have <$members$> members who added you as their friends.";
    private final static String TOBE_PREMIUMMEMBER3 = "<B>Congratulation!</B> You are free upgrade to 1 year premium member ($99 value) until <$expireddate$> because you have created <$items$> pages on My Favorite, My Blog, My Shop or/and My Q&A.";

    // doubles backslashes and single quotes so a value can sit inside a SQL string literal
    private static String escapeSql(String sValue)
    {
    	if (sValue == null)
    		return null;

    	return sValue.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Inserts a user when bAdd is true and updates one otherwise, refreshes both caches and
     * returns the stored info, or null when the transaction cannot start or the write fails. The
     * table name goes to startTransaction only when adding.
     */
    public CommunityUserInfo setItem(String sDomainName, CommunityUserInfo info, boolean bAdd)
	{		
		CommunityUserInfo newInfo = null;

		if (startTransaction(sDomainName, bAdd ? TABLE_NAME:null))
		{
			if (bAdd)
			{
				// New users get an AccessMode of at least 1; a value of 0 or below is raised to 1.
				if (info.AccessMode < 1)
					info.AccessMode = 1;
			
				// The insert is keyed on the email address, while the update path below is keyed
				// on UserID.
				if (setItem(sDomainName, info, TABLE_NAME, "EMail='"+escapeSql(info.EMail)+"'", bAdd))
				{
					// The caller's object is reused as the result, so the caller's info gets the
					// assigned UserID as well.
					newInfo = info;
					newInfo.UserID = getTotal(sDomainName, GETID);
				}
			}
			else if (setItem(sDomainName, info, TABLE_NAME, "UserId="+info.UserID, bAdd))
			{
				// After an update the row is read back so the cache holds the database's values
				// rather than only the fields the caller sent.
				String sSql = GETUSERSQL + " where UserID="+info.UserID;

				newInfo = (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
			}
			endTransaction();
		}

		if (newInfo != null)
		{
			// Both caches get the same object, replacing any entry held for that id or user code.
			m_hmAllUser.put(Integer.toString(newInfo.UserID), newInfo);
			m_hmAllMd5.put(newInfo.UserCode, newInfo);

            if (!bAdd)
            {
            	// Club data cached for this user is cleared after an update.
            	CommunityClub.clearCache(sDomainName, newInfo.UserID);
            }
		}
		
		if (bAdd && newInfo != null)
		{
			// A new user who names a referrer (RefID > 0) adds a quota record for that referrer.
			if (newInfo.RefID > 0)
			{
				CommunityQuota dbQuota = new CommunityQuota();
				dbQuota.addItem(sDomainName, newInfo.RefID, 0, (short)1, 1);
			}
			
			// find if this user is in the partner user list
			String sSql = "select UserID from UnionWayUser where email='"+escapeSql(info.EMail)+"'";
			
			startTransaction("www.partner.example", null);
			
			int nUserId = getTotal("www.partner.example", sSql);
			
			endTransaction();
			
			if (nUserId > 0)
			{
				// A matching partner user has JoinIn set on its AutoResponseStatus rows, and this
				// update runs against the new user's own domain, not the partner domain.
				String sUpdateSql = "update AutoResponseStatus set JoinIn=1 where RecipientId = "+nUserId;
				
				startTransaction(sDomainName, null);
				
				updateItem(sDomainName, sUpdateSql);
				
				endTransaction();
			}
		}
		
		return newInfo;
	}

    /**
     * Looks up one user by id, email or user code in that order of precedence: nID other than -1
     * wins, then a non-null email, then the user code. Only the id path checks the cache first;
     * email and code lookups always query the database. Any row found is cached under both its id
     * and its code.
     */
    public CommunityUserInfo getItem(String sDomainName, int nID, String sEMail, String sUserCode)
    {
		String sSql;
	
		if (nID != -1)
		{
			CommunityUserInfo info = (CommunityUserInfo) m_hmAllUser.get(Integer.toString(nID));

			if (info != null)
				return info;

			sSql = GETUSERSQL+" where UserID="+nID;
		}
		else if (sEMail != null) 
			sSql = GETUSERSQL+" where EMail='"+escapeSql(sEMail)+"'";
		else
			sSql = GETUSERSQL+" where UserCode='"+escapeSql(sUserCode)+"'";

		CommunityUserInfo info = (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
		if (info != null)
		{
			m_hmAllUser.put(Integer.toString(info.UserID), info);
			m_hmAllMd5.put(info.UserCode, info);
		}

		return info;
    }

    /**
     * Matches on email and user code together and bypasses the caches in both directions.
     */
    public CommunityUserInfo getItem(String sDomainName, String sEmail, String sUserCode)
    {
		String sSql = GETUSERSQL+" where EMail='"+ escapeSql(sEmail) + "' and UserCode='"+escapeSql(sUserCode)+"'";

		return (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
    }

	/**
	 * Checks the code cache first; on a miss, getItem loads the user by code and caches it.
	 */
	public CommunityUserInfo getItemByMD5(String sDomainName, String sUserCode)
	{
		CommunityUserInfo info = (CommunityUserInfo) m_hmAllMd5.get(sUserCode);
		if (info != null)
			return info;
	
		return getItem(sDomainName, -1, null, sUserCode);
	}

	/**
	 * Static shortcut that returns the UserID for a user code, or -1 when no user has that code.
	 * On a cache miss it creates a temporary instance to run the load.
	 */
	public static int getUserIDByMD5(String sDomainName, String sUserCode)
	{
		CommunityUserInfo info = (CommunityUserInfo) m_hmAllMd5.get(sUserCode);
		if (info != null)
			return info.UserID;
	
		CommunityUser db = new CommunityUser();
		info = db.getItemByMD5(sDomainName, sUserCode);
		if (info != null)
			return info.UserID;
			
		return -1;
	}

    /**
     * Finds the user linked to a given FBUid value, without using or filling the caches.
     */
    public CommunityUserInfo getUserInfoByFBUid(String sDomainName, String sFBUid)
	{
		String sSql = GETUSERSQL+" where FBUid='"+escapeSql(sFBUid)+"'";

		return (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
	}	
 	
	/**
	 * Blanks the FBUid column for one user and returns true when doAction reports more than zero
	 * changed rows.
	 */
	public boolean cleanFBUid(String sDomainName, int nUserId)
	{
		String sUpdateSql = "update CommunityUser set FBUid='' where UserID="+nUserId;

        int nRet = doAction(sDomainName, sUpdateSql);

        return (nRet >0);
	}

	/**
	 * Reads the full row (select *) by id, or by email when nID is -1. The caches are neither read
	 * nor filled.
	 */
	public CommunityUserInfo getProfile(String sDomainName, int nID, String sEMail)
	{
		String sSql;
		
		if (nID != -1) 
			sSql = "select * from "+TABLE_NAME+" where UserID="+nID;
		else 
			sSql = "select * from "+TABLE_NAME+" where EMail='"+escapeSql(sEMail)+"'";
			
		return (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
	}

	/**
	 * Signs a user in by matching the email and the encoded password. The plain password goes
	 * through encodeData("Password", ...), the same step changePassword uses, so the comparison is
	 * made against the stored encoded form.
	 */
	public CommunityUserInfo signIn(String sDomainName, String sEmail, String sPassword)
	{
        String sPasswordEncoded = encodeData("Password",sPassword);
    	String sSql = GETUSERSQL+" where Email='"+ escapeSql(sEmail) + "' and Password='"+escapeSql(sPasswordEncoded)+"'";
    	    	    	    
        CommunityUserInfo info = (CommunityUserInfo) getItem(sDomainName, sSql, new CommunityUserInfo());
        if (info != null)
        {
            CommunityUserRelation db = new CommunityUserRelation();
            // m_sFriendIDs always begins with the user's own id, followed by any friend ids; user
            // 7 with friends 12 and 15 gets "7,12,15", and a user with no friends gets "7".
            info.m_sFriendIDs = ""+info.UserID;
        
            String sFriendIds = db.getFriendIds2(sDomainName, info.UserID, 0);
            if (sFriendIds != null && sFriendIds.length() > 0)
                info.m_sFriendIDs += ","+sFriendIds;
        }

        return info;
    }

    /**
     * Returns "" when the owner does not exist; otherwise returns the ids of users related to nId
     * in CommunityUserRelation whose ShowFeed is non-zero, in the format getIDs produces.
     */
    public String getFriendIds(String sDomainName, int nId)
    {
		CommunityUserInfo urInfo = getProfile(sDomainName, nId, null);
		if (urInfo == null)
			return "";

		String sSql = "select UserId from "+TABLE_NAME+" where UserID in (SELECT UserID FROM CommunityUserRelation where OwnerID="+nId+") and ShowFeed<>0";
	   
	    return getIDs(sDomainName, sSql);
    }    

	/**
	 * Returns the ids of every user whose UserType is 1, the value getMemberMessage writes on a
	 * premium upgrade.
	 */
	public String getPremiumUserIds(String sDomainName)
    {		
		Utilities.getTodayDateTime();

		String sSql = "select UserId from "+TABLE_NAME+" where UserType=1";

        return getIDs(sDomainName, sSql);
	}
	 
	/**
	 * Parses a criteria string of "field:value" pairs separated by '|' and ORs the recognised
	 * conditions together. Only the email, peoplename and tags fields are used, matched
	 * case-insensitively; any other field is ignored. When nothing is recognised, an empty list is
	 * returned without a query.
	 */
	public List searchUsers(String sDomainName, String sCriteria)
    {
    	String arCriteria[] = sCriteria.split("\\|");
    	
    	StringBuffer sbCondition = new StringBuffer("");

    	for (int i=0; i<arCriteria.length; i++)
    	{
    		if (arCriteria[i].length() > 0)
    		{
    			// Only the first two ':' pieces are read, so a value containing ':' is cut at that
    			// colon, and a pair with an empty value is skipped.
    			String arFields[] = arCriteria[i].split(":"); 
    			
    			if (arFields.length > 1 && arFields[1].length() > 0)
    			{
	    			if ("email".equalsIgnoreCase(arFields[0]))
	    			{
	    				if (sbCondition.length() > 0)
	    					sbCondition.append(" or ");
	    				 
	    				sbCondition.append("Email='"+escapeSql(arFields[1].trim())+"'");
	    			}
	    			else if ("peoplename".equalsIgnoreCase(arFields[0]))
	    			{
	    				if (sbCondition.length() > 0)
	    					sbCondition.append(" or ");
	    					
	    				// "Jane Doe" becomes FirstName like 'Jane%' and LastName like 'Doe%'; a
	    				// single word matches only on the first-name prefix.
	    				String arName[] = arFields[1].split(" ");
	    					
	    				sbCondition.append("FirstName like '"+escapeSql(arName[0].trim())+"%'");
	    				
	    				if (arName.length > 1)
	    				{
	    					if (arName[1] != null && arName[1].trim().length() > 0)
	    						sbCondition.append(" and LastName like '"+escapeSql(arName[1].trim())+"%'");
	    				}
	    			}
	    			else if ("tags".equalsIgnoreCase(arFields[0]))
	    			{
	    				if (sbCondition.length() > 0)
	    					sbCondition.append(" or ");
	    					
	    				sbCondition.append("(");
	    				
	    				// "test , sports, " splits into "test ", " sports" and " ", which after
	    				// trimming give (Tag='test' or Tag='sports'); the blank piece is skipped
	    				// and never adds an " or ".
	    				String arTag[] = arFields[1].split(",");
	    				
	    				int nCount = 0;
	    				for (int k=0; k<arTag.length; k++)
	    				{
	    					if (arTag[k].trim().length() > 0)
	    					{
			    				if (nCount > 0)
			    					sbCondition.append(" or ");
			    					 
	    						sbCondition.append("Tag='"+escapeSql(arTag[k].trim())+"'");
	    						
	    						nCount ++;
	    					}
	    				}
	    				
	    				sbCondition.append(")");
	    			}
	    		}
    		}
    	}

		if (sbCondition.length() == 0)
			return new ArrayList();

		// The ordering clause is appended to the condition buffer, so it sits at the end of the
		// final where text.
		sbCondition.append(" order by CreateDate desc");

		return getList(sDomainName, GETUSERSQL+" where "+sbCondition.toString(), false, CommunityUserInfo.class);
	}

	/**
	 * Deletes a user and their records in the related tables, returning the deleted info, or null
	 * when the user does not exist, in which case nothing is removed. The user is loaded first
	 * because its UserCode is needed to evict the code cache and to delete the user's files.
	 */
	public CommunityUserInfo deleteItem(String sDomainName, int nId)
	{			
		CommunityUserInfo oldInfo = getItem(sDomainName, nId, null, null);
		if (oldInfo == null)
		    return null;

		// Both cache entries are evicted before any delete runs, so later lookups go to the
		// database.
		m_hmAllUser.remove(Integer.toString(nId));
		m_hmAllMd5.remove(oldInfo.UserCode);
		
		String sDeleteSql = "delete from "+TABLE_NAME+" where UserID="+nId;

		// After the user row goes, each related table is cleared in turn, ending with removing the
		// user from every club group; every helper gets this domain and nId.
		deleteItem(sDomainName, sDeleteSql);

		CommunityUserInvite dbInvite = new CommunityUserInvite();
		
		dbInvite.deleteItem(sDomainName, nId, null, -1);
		
		CommunityUserRelation dbRelation = new CommunityUserRelation();
		
		dbRelation.deleteOwner(sDomainName, nId);
		
		CommunityFavorite dbFavorite = new CommunityFavorite();
		
		dbFavorite.deleteItem(sDomainName, -1, nId, 0);

		CommunityShop dbShop = new CommunityShop();
		
		dbShop.deleteItem(sDomainName, -1, nId, 0);
		
		CommunityBlog dbBlog = new CommunityBlog();
		
		dbBlog.deleteItem(sDomainName, -1, nId, 0);
		
		CommunityQA dbQA = new CommunityQA();
		
		dbQA.deleteItem(sDomainName, -1, nId, 0);
		
		CommunityQuiz dbQuiz = new CommunityQuiz();
		
		dbQuiz.deleteItem(sDomainName, -1, nId, 0);
		
		CommunityMessage dbMessage = new CommunityMessage();
		
		dbMessage.deleteItem(sDomainName, -1, nId);
		
		CommunityPersonalPageElement dbPageElement = new CommunityPersonalPageElement();
		
		dbPageElement.deleteItem(sDomainName, -1, nId);
		
		CommunityPersonalPageLayout dbPageLayout = new CommunityPersonalPageLayout();
		
		dbPageLayout.deleteItem(sDomainName, -1, nId, -1);
		
		CommunityPage dbPage = new CommunityPage();
		
		dbPage.deleteItem(sDomainName, -1, nId, 0);
		
	    CommunityFile dbFile = new CommunityFile();
	        	
	    dbFile.deleteItem (sDomainName, -1, nId, oldInfo.UserCode, -1);
	    
	    CommunityQuota dbQuota = new CommunityQuota();
	    
	    dbQuota.deleteItem(sDomainName, -1, nId);
	  
	    CommunityUsage dbUsage = new CommunityUsage();
	    
	    dbUsage.deleteItem(sDomainName, -1, nId);
	  
	    CommunityActionEvent dbAction = new CommunityActionEvent();
	    
	    dbAction.deleteItem(sDomainName, -1, nId);
	    
	    CommunityClub dbClub = new CommunityClub();
	    
	    dbClub.deleteItem(sDomainName, -1, nId);
	    
	    CommunityClubGroup dbGroup = new CommunityClubGroup();
	    
	    dbGroup.removeMemberFromAll(sDomainName, nId);
	    
		return oldInfo;
    }
	
	/**
	 * Counts every user, or only those created at or after sSinceDate when it is non-null.
	 */
	public int getUserTotal(String sDomainName, String sSinceDate)
	{
		String sSql = "select count(*) from CommunityUser";
		
		if (sSinceDate != null)
		{
			sSql += " where CreateDate>='"+escapeSql(sSinceDate)+"'";
		}
		
		return getTotal(sDomainName, sSql);
	}

	/**
	 * Lists users with Active below 2, optionally filtered to one UserType when nUserType >= 0,
	 * newest first. nPage is zero-based: page 2 with 20 per page starts at row 40, and a
	 * non-positive nMaxPerPage keeps the start row at 0.
	 */
	public List getList(String sDomainName, int nPage, int nMaxPerPage, int nUserType)
	{
		String sSql = GETUSERSQL+" where Active<2";

		if (nUserType >= 0)
			sSql +=" and UserType="+nUserType;
		
		int nStartRow = 0;
		
		if (nMaxPerPage > 0)
		{
			nStartRow = nPage * nMaxPerPage;
		}
		
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityUserInfo.class);
	}

	/**
	 * Same filter and paging as getList, but ordered by ascending UserID instead of newest first.
	 */
	public List getList2(String sDomainName, int nPage, int nMaxPerPage, int nUserType)
	{
		String sSql = GETUSERSQL+" where Active<2";

		if (nUserType >= 0)
			sSql +=" and UserType="+nUserType;
		
		int nStartRow = 0;
		
		if (nMaxPerPage > 0)
		{
			nStartRow = nPage * nMaxPerPage;
		}
		
		return getList(sDomainName, sSql, "UserID", "ASC", nStartRow, nMaxPerPage, false, CommunityUserInfo.class);
	}

	/**
	 * Counts users referred by nUserId, or every referred user (RefID > 0) when nUserId is 0 or
	 * below. Both base queries already have a where clause, so the date filter is added with "
	 * and".
	 */
	public int getUserTotalReference(String sDomainName, int nUserId, String sSinceDate)
	{
		String sSql = "select count(*) from CommunityUser where RefID>0";
		if (nUserId > 0)
			sSql = "select count(*) from CommunityUser where RefID="+nUserId;
		
		if (sSinceDate != null)
		{
			sSql += " and CreateDate>='"+escapeSql(sSinceDate)+"'";
		}
		
		return getTotal(sDomainName, sSql);
	}

	/**
	 * Counts rows in CommunityDeactiveUser, optionally from sSinceDate onward.
	 */
	public int getUserTotalDeactive(String sDomainName, String sSinceDate)
	{
		String sSql = "select count(*) from CommunityDeactiveUser";
		
		if (sSinceDate != null)
		{
			sSql += " where CreateDate>='"+escapeSql(sSinceDate)+"'";
		}
		
		return getTotal(sDomainName, sSql);
	}

	/**
	 * Sets Accept on the partner domain's UnionWayUser row for the email; sDomainName does not
	 * pick the database here.
	 */
	public boolean promoteUserAccept(String sDomainName, String sEmail, short nAccept)
	{
		String sUpdateSql = "update UnionWayUser set Accept="+nAccept+" where email='"+escapeSql(sEmail)+"'";
		
		int nRet = doAction("www.partner.example", sUpdateSql);

		return (nRet >0);
	}
	/**
	 * Stores a new encoded password for the email and returns the user's id, -1 when the given old
	 * password does not match, or doAction's result (0 or below) when the update changes no row. A
	 * blank or null old password skips verification.
	 */
	public int changePassword(String sDomainName, String sEmail, String sNewPassword, String sOldPassword)
	{
		int nUserId = -1;
		
		if (sOldPassword != null && sOldPassword.trim().length() > 0)
		{
			sOldPassword = encodeData("Password", sOldPassword);
			
			String sSql = "Select UserId from CommunityUser where EMail='"+escapeSql(sEmail)+"' and Password='"+escapeSql(sOldPassword)+"'";

			// getTotal returns the single selected UserId, so a value of 0 or below means no row
			// has that email and password.
			nUserId = getTotal(sDomainName, sSql);
			
			if (nUserId <= 0)
				return -1;
		}

		sNewPassword = encodeData("Password", sNewPassword);
				
		String sUpdateSql = "update CommunityUser set Password='"+escapeSql(sNewPassword)+"' where EMail='"+escapeSql(sEmail)+"'";
		
		int nRet = doAction(sDomainName, sUpdateSql);
		if (nRet > 0)
		{
			// When verification ran, nUserId holds the real id and the lookup can come from the id
			// cache; otherwise nUserId is still -1 and getItem falls back to the email lookup.
			CommunityUserInfo info = getItem(sDomainName, nUserId, sEmail, null);
			
			return info.UserID;
		}
		
		return nRet;
	}

	/**
	 * Builds the administrator's HTML summary of site-wide activity since sSinceDate, or for all
	 * time when it is null. Each helper gets -1 as the user id; in getUserTotalReference this
	 * counts every referral.
	 */
	public String getAdminMessage(String sDomainName, String sSinceDate)
	{
		if (sSinceDate != null)
		{
			// Keeps the first 10 characters of the date and adds " 00:00:01", so "yyyy-MM-dd
			// HH:mm:ss" becomes "yyyy-MM-dd 00:00:01" and the range starts at the beginning of
			// that day.
			if (sSinceDate.length() > 10)
				sSinceDate = sSinceDate.substring(0, 10);
				
			sSinceDate += " 00:00:01";
		}
		
		StringBuffer sbMessage = new StringBuffer("<ul>");
		
		int nTotal = getUserTotal(sDomainName, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" new members were joined.</li>");

		nTotal = getUserTotalReference(sDomainName, -1, sSinceDate);

		sbMessage.append("<li>"+nTotal+" new members were joined, who was referenced by other members.</li>");
				
		nTotal = getUserTotalDeactive(sDomainName, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" new members were canceled.</li>");
		
		CommunityUserRelation relation = new CommunityUserRelation();
		
		nTotal = relation.getTotal(sDomainName, -1, 0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" friendships were setup.</li>");
		
		CommunityFavorite favorite = new CommunityFavorite();
		
		nTotal = favorite.getTotal(sDomainName, -1, null, (short)0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" favorite items were added.</li>");
		
		CommunityShop shop = new CommunityShop();
		
		nTotal = shop.getTotal(sDomainName, -1, null, (short)0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" shop items were added.</li>");
		
		CommunityBlog blog = new CommunityBlog();
				
		nTotal = blog.getTotal(sDomainName, -1, (short)0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" blog items were generated.</li>");
		
		nTotal = blog.getCommentTotalByUserId(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" blog comments were added.</li>");
		
		CommunityQA qa = new CommunityQA();
				
		nTotal = qa.getTotal(sDomainName, -1, (short)0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" Q&A items were generated.</li>");
		
		nTotal = qa.getAnswerTotalByUserId(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" Q&A answers were added.</li>");
		
		CommunityQuiz qz = new CommunityQuiz();

		nTotal = qz.getTotal(sDomainName, -1, (short)0, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" Q&A items were generated.</li>");
		
		CommunityMessage message = new CommunityMessage();
		
		nTotal = message.getReceivedTotal(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" messages were received.</li>");
		
		nTotal = message.getSentTotal(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" messages were sent.</li>");
		
		CommunityPage page = new CommunityPage();
		
		nTotal = page.getTotal(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" pages were added.</li>");

		CommunityClub club = new CommunityClub();
		
		nTotal = club.getTotal(sDomainName, -1, (short)0, (short)-1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" clubs were added.</li>");

		CommunityPaypal paypal = new CommunityPaypal();
		
		nTotal = paypal.getTotal(sDomainName, -1, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" products were sold."+"</li>");

		CommunityFile file = new CommunityFile();
		
		// The value 9 is passed to the file count here and in getMemberMessage, while
		// getTotalItemsOfTables passes 0.
		nTotal = file.getTotal(sDomainName, -1, 9, sSinceDate);
		
		sbMessage.append("<li>"+nTotal+" files were uploaded.</li>");

		CommunityFileTransfer transfer = new CommunityFileTransfer();
		
		CommunityFileTransferInfo info1 = transfer.getSummary(sDomainName, -1, "Get", (short)-1, sSinceDate);
		
		sbMessage.append("<li>"+info1.m_Count+" files are downloaded from S3 with "+Utilities.convertFileSize(info1.FileSize)+" transfered.</li>");

		CommunityFileTransferInfo info2 = transfer.getSummary(sDomainName, -1, "Put", (short)-1, sSinceDate);
		
		sbMessage.append("<li>"+info2.m_Count+" files are uploaded to S3 with "+Utilities.convertFileSize(info2.FileSize)+" transfered.</li>");

		// Lists the top five largest files for the period. A file whose owner no longer resolves
		// is shown as "A user" instead of an email.
		List ltFile = file.getTopSizeFiles(sDomainName, -1, 5, sSinceDate);
		
		sbMessage.append("<p>There are the following members who uploaded larger files:");
		
		for (int i=0; i<ltFile.size(); i++)
		{
			CommunityFileInfo info = (CommunityFileInfo) ltFile.get(i);
			
			CommunityUserInfo urInfo = getItem(sDomainName, info.UserID, null, null);
			if (urInfo != null)
			{
				sbMessage.append("<br> "+(i+1)+". "+(urInfo.EMail)+"--> "+info.Name+" ->> "+Utilities.convertFileSize(info.ContentSize)+".");
			}
			else
			{
				sbMessage.append("<br> "+(i+1)+". A user -->"+info.Name+" ->> "+Utilities.convertFileSize(info.ContentSize)+".");
			}
		}
		
		return sbMessage.toString();
	}
	
	/**
	 * Builds a member's HTML activity mail since sSinceDate, or returns null when nothing counted
	 * happened and bPromotion is false. The user must exist, because urInfo is dereferenced
	 * without a check. Each non-zero count adds one bullet with singular or plural wording and
	 * raises nCount, which decides whether the mail is sent and whether a premium upgrade is
	 * checked.
	 */
	public String getMemberMessage(String sDomainName, int nAutoId, int nUserId, String sSinceDate, boolean bPromotion)
	{
		CommunityUserInfo urInfo = getItem(sDomainName, nUserId, null, null);
		
		StringBuffer sbMessage = new StringBuffer();

		sbMessage.append("<ul>");
		
		int nCount = 0;
		
		CommunityMessage message = new CommunityMessage();
		
		int nTotal = message.getReceivedTotal(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("message", ""+nTotal+" new messages sent to you.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("message", ""+nTotal+" new message sent to you.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}
		
		nTotal = message.getSentTotal(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("message", ""+nTotal+" new messages sent out by you.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("message", ""+nTotal+" new message sent out by you.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		nTotal = getUserTotalReference(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			// The GB figure equals the referral count, so three sign-ups read "3 GB".
			if (nTotal > 1)
				sbMessage.append("<li>"+nTotal+"  new members sign up in your pages and "+nTotal+" GB free data transfer usage is added to your online storage account.</li>");
			else
				sbMessage.append("<li>"+nTotal+"  new member sign up in your pages and "+nTotal+" GB free data transfer usage is added to your online storage account.</li>");
				
			nCount++;
		}
		
		CommunityUserRelation relation = new CommunityUserRelation();
		
		nTotal = relation.getToBeTotal(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("home", ""+nTotal+" members added you to thier friends.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("home", ""+nTotal+" member added you to his/her friends.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		CommunityBlog blog = new CommunityBlog();
		
		nTotal = blog.getCommentTotalByUserId(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("blog", ""+nTotal+" comments made to your blogs.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("blog", ""+nTotal+" comment made to your blog.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		CommunityQA qa = new CommunityQA();
				
		nTotal = qa.getAnswerTotalByUserId(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("qa", ""+nTotal+" answsers made to you questions.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("qa", ""+nTotal+" answser made to you question.", urInfo.UserCode)+"</li>");

			nCount++;
		}

		nTotal = relation.getTotal(sDomainName, nUserId, 0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("friends","You added  "+nTotal+" new friends.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("friends","You added  "+nTotal+" new friend.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		CommunityFavorite favorite = new CommunityFavorite();
		
		nTotal = favorite.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("favorite", "You collected "+ nTotal +" new favorites.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("favorite", "You collected "+ nTotal +" new favorite.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		CommunityShop shop = new CommunityShop();
		
		nTotal = shop.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("shop", "You added "+ nTotal +" shop items.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("shop", "You added "+ nTotal +" shop item.", urInfo.UserCode)+"</li>");

			nCount++;
		}
						
		nTotal = blog.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("blog", "You wrote "+ nTotal +" new blogs.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("blog", "You wrote "+ nTotal +" new blog.", urInfo.UserCode)+"</li>");

			nCount++;
		}
		
		nTotal = blog.getCommentTotalByUserId(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("blog", "You made "+ nTotal +" new comments.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("blog", "You made "+ nTotal +" new comment.", urInfo.UserCode)+"</li>");

			nCount++;
		}
					
		nTotal = qa.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("qa", "You asked "+ nTotal +" new questions.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("qa", "You asked "+ nTotal +" new question.", urInfo.UserCode)+"</li>");

			nCount++;
		}

		nTotal = qa.getAnswerTotalByUserId(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("qa", "You answered "+ nTotal +" questions.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("qa", "You answered "+ nTotal +" question.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}

		CommunityQuiz quiz = new CommunityQuiz();
		
		nTotal = quiz.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("quiz", "You created "+ nTotal +" new quizzes.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("quiz", "You created "+ nTotal +" new quiz.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}

		CommunityPage page = new CommunityPage();
		
		nTotal = page.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("page", "You added "+ nTotal +" pages.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("page", "You added "+ nTotal +" page.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}

		CommunityClub club = new CommunityClub();
		
		nTotal = club.getTotal(sDomainName, nUserId, (short)0, (short)-1, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("clubs", "You added/changed "+ nTotal +" clubs.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("clubs", "You added/changed "+ nTotal +" club.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}

		CommunityPaypal paypal = new CommunityPaypal();
		
		nTotal = paypal.getTotal(sDomainName, nUserId, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>You have "+nTotal+" products that were sold."+"</li>");
			else
				sbMessage.append("<li>You have "+nTotal+" product that was sold."+"</li>");
			
			nCount++;
		}

		CommunityFile file = new CommunityFile();
		
		nTotal = file.getTotal(sDomainName, nUserId, 9, sSinceDate);
		
		if (nTotal > 0)
		{
			if (nTotal > 1)
				sbMessage.append("<li>" + getUrlLink("storage","You uploaded "+ nTotal +" files.", urInfo.UserCode)+"</li>");
			else
				sbMessage.append("<li>" + getUrlLink("storage","You uploaded "+ nTotal +" file.", urInfo.UserCode)+"</li>");
			
			nCount++;
		}

		CommunityFileTransfer transfer = new CommunityFileTransfer();
		
		CommunityFileTransferInfo info1 = transfer.getSummary(sDomainName, nUserId, "Get", (short)-1, sSinceDate);
		
		if (info1 != null && info1.m_Count > 0)
		{
			sbMessage.append("<li>"+Utilities.convertFileSize(info1.FileSize)+" data were download in your My Storage.</li>");
			
			nCount++;
		}

		// The upload bullet below does not raise nCount, so uploads alone do not make the mail
		// worth sending or trigger the premium check.
		CommunityFileTransferInfo info2 = transfer.getSummary(sDomainName, nUserId, "Put", (short)-1, sSinceDate);
		
		if (info2 != null && info2.m_Count > 0)
		{
			if (info2.m_Count == 1)
				sbMessage.append("<li>"+info2.m_Count+" file is uploaded to your My Storage with "+Utilities.convertFileSize(info2.FileSize)+" data were transferred.</li>");
			else
				sbMessage.append("<li>"+info2.m_Count+" files are uploaded to your My Storage with "+Utilities.convertFileSize(info2.FileSize)+" data were transferred.</li>");
			
		}

		String sToBePremiumMember = null;
		
		// The build id and the premium check happen only when there was counted activity.
		if (nCount > 0)
		{
            //Add buildId for this user
            Service.addBuildId(nUserId);

            // check to be premciumMember
			sToBePremiumMember = toBePremiumMember(sDomainName, nUserId);
			
			if (sToBePremiumMember != null)
			{
				// The expiry becomes one year from today at 23:59:59, matching the date shown by
				// toBePremiumMember.
				Calendar cl = Calendar.getInstance();
				cl.roll(Calendar.YEAR, 1);

					String sExpiredDate = Utilities.getDateTime(cl.getTime()).substring(0, 10)+" 23:59:59";
					 
					String sUpdateSql = "update CommunityUser set UserType=1,ExpiredDate='"+sExpiredDate+"',ModifyDate='"+Utilities.getTodayDateTime()+" ' where UserID="+nUserId;
			
					doAction(sDomainName, sUpdateSql);
					// The upgrade is written to the database and to the in-memory object, and both
					// caches are evicted so the next lookup reloads the row.
					urInfo.UserType = 1;
					m_hmAllUser.remove(Integer.toString(nUserId));
					m_hmAllMd5.remove(urInfo.UserCode);
			}
		}
		
		if (sToBePremiumMember != null)
			sbMessage.append("<li>"+sToBePremiumMember+"</li>");
		
		sbMessage.append("</ul>");

		if (nCount <= 0)
		{
			if (!bPromotion)
				return null;
		}
		
		// Only regular members (UserType 0) get the promotion paragraph; someone upgraded just
		// above is already 1 and skips it.
		if (urInfo.UserType == 0)
		{
			sbMessage.append("<p>Special promotion offer - after invites and adds 10 members as the friends, you will get 1 year Skyvault Premium Membeship for FREE to enjoy unlimited online storage with 10 GB monthly data transfer ($99 value).</p>");
		}
		
		sbMessage.append(getTotalItemsOfTables(sDomainName, nUserId, null));
		
		sbMessage.append("<p>Note: If you do not want to continue to receive this notification mail in the future, please click <a href='");
		// The opt-out link carries the member's email, the caller's nAutoId and the first name as
		// query parameters.
		sbMessage.append("http://"+Service.getDomainName()+"/prg/miscservlet?action=email-optout&email="+urInfo.EMail+"&autoid="+nAutoId+"&firstname="+urInfo.FirstName);
		sbMessage.append("'>here</a>. Thanks.</p>");
	
		return sbMessage.toString();
	}

	/**
	 * Returns a filled-in upgrade notice when a regular member qualifies over the past year, or
	 * null when they don't. The checks run in order: at least 10 referrals, then more than 10
	 * users who added them as a friend, then at least 30 items created across favorites, shop,
	 * blog, Q&A and quizzes. The first rule met decides the message. This method only builds the
	 * text; getMemberMessage makes the upgrade.
	 */
	public String toBePremiumMember(String sDomainName, int nUserId)
	{
		CommunityUserInfo urInfo = getItem(sDomainName, nUserId, null, null);
		
		if (urInfo != null)
		{
			if (urInfo.UserType == 0) // only for regular members
			{
				Calendar cl = Calendar.getInstance();
				// Rolling back one year gives the start of the window (that day at 00:00:01).
				// Rolling forward two years then lands one year ahead of today, the expiry used in
				// the notice.
				cl.roll(Calendar.YEAR, -1);
				
				String sSinceDate = Utilities.getDateTime(cl.getTime()).substring(0, 10)+" 00:00:01";
				
				cl.roll(Calendar.YEAR, 2);
				
				int nToJoin =  getUserTotalReference(sDomainName, nUserId, sSinceDate);
				
				if (nToJoin >= 10)
				{
					String sMessage = Utilities.replaceContent(TOBE_PREMIUMMEMBER1, "<$expireddate$>", Utilities.getDateTime(cl.getTime()).substring(0, 10));
							
					return Utilities.replaceContent(sMessage, "<$members$>", ""+nToJoin);
				}
				
				CommunityUserRelation relation = new CommunityUserRelation();
				
				int nToBeFriends = relation.getToBeTotal(sDomainName, nUserId, sSinceDate);
				
				if (nToBeFriends > 10)
				{
					String sMessage = Utilities.replaceContent(TOBE_PREMIUMMEMBER2, "<$expireddate$>", Utilities.getDateTime(cl.getTime()).substring(0, 10));
							
					return Utilities.replaceContent(sMessage, "<$members$>", ""+nToBeFriends);
				}
				
				int nMinNumber = 30;
				
				CommunityFavorite favorite = new CommunityFavorite();
				
				int nFavoriteTotal = favorite.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
					
				CommunityShop shop = new CommunityShop();
				
				int nShopTotal = shop.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
								
				CommunityBlog blog = new CommunityBlog();
				
				int nBlogTotal = blog.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
				
				CommunityQA qa = new CommunityQA();
					
				int nQATotal = qa.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
						
				CommunityQuiz quiz = new CommunityQuiz();
						
				int nQuizTotal = quiz.getTotal(sDomainName, nUserId, (short)0, sSinceDate);

				// 4 favorites, 6 shop items, 10 blogs, 5 questions and 5 quizzes total exactly 30
				// and qualify.
				if ((nFavoriteTotal+nShopTotal+nBlogTotal+nQATotal+nQuizTotal) >= nMinNumber)
				{
					String sMessage = Utilities.replaceContent(TOBE_PREMIUMMEMBER3, "<$expireddate$>", Utilities.getDateTime(cl.getTime()).substring(0, 10));
							
					return Utilities.replaceContent(sMessage, "<$items$>", ""+(nFavoriteTotal+nShopTotal+nBlogTotal+nQATotal+nQuizTotal));
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds an HTML list of the member's totals. The referral, friend, favorite, shop, blog and
	 * Q&A counts respect sSinceDate, while files, pages, quizzes and clubs always pass null.
	 * Counts of 0 and 1 both use the singular wording.
	 */
	public String getTotalItemsOfTables(String sDomainName, int nUserId, String sSinceDate)
	{
		StringBuffer sbTotal = new StringBuffer("<ul>");

		int nToJoin = getUserTotalReference(sDomainName, nUserId, sSinceDate);

		sbTotal.append("<li> <UW>You have referenced</UW> "+nToJoin+" <UW>people to join</UW> "+Service.getDomain()+".</li>");
		
		CommunityUserRelation relation = new CommunityUserRelation();
		
		int nTotalFriends = relation.getTotal(sDomainName, nUserId, 0, sSinceDate);

		if (nTotalFriends < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nTotalFriends+" <UW>friend now</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nTotalFriends+" <UW>friends now</UW>.</li>");
		
		CommunityFavorite favorite = new CommunityFavorite();
						
		int nFavoriteTotal = favorite.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
								
		if (nFavoriteTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nFavoriteTotal+" <UW>favorite item</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nFavoriteTotal+" <UW>favorite items</UW>.</li>");

		CommunityShop shop = new CommunityShop();
						
		int nShopTotal = shop.getTotal(sDomainName, nUserId, null, (short)0, sSinceDate);
								
		if (nShopTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nShopTotal+" <UW>shop item</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nShopTotal+" <UW>shop items</UW>.</li>");

		CommunityBlog blog = new CommunityBlog();
						
		int nBlogTotal = blog.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
								
		if (nBlogTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nBlogTotal+" <UW>blog item</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nBlogTotal+" <UW>blog items</UW>.</li>");

		CommunityQA qa = new CommunityQA();
						
		int nQATotal = qa.getTotal(sDomainName, nUserId, (short)0, sSinceDate);
								
		if (nQATotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nQATotal+" <UW>Q&A item</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nQATotal+" <UW>Q&A items</UW>.</li>");

		CommunityFile file = new CommunityFile();
						
		int nFileTotal = file.getTotal(sDomainName, nUserId, 0, null);
								
		if (nFileTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nFileTotal+" <UW>file</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nFileTotal+" <UW>files</UW>.</li>");

		CommunityPage page = new CommunityPage();
						
		int nPageTotal = page.getTotal(sDomainName, nUserId, (short)0, null);
								
		if (nPageTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nPageTotal+" <UW>page</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nPageTotal+" <UW>pages</UW>.</li>");

		CommunityQuiz quiz = new CommunityQuiz();
						
		int nQuizTotal = quiz.getTotal(sDomainName, nUserId, (short)0, null);
								
		if (nQuizTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nQuizTotal+" <UW>quiz</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nQuizTotal+" <UW>quizzes</UW>.</li>");

		CommunityClub club = new CommunityClub();
						
		int nClubTotal = club.getTotal(sDomainName, nUserId, (short)0, (short)0, null);
								
		if (nClubTotal < 2)
			sbTotal.append("<li> <UW>You have</UW> "+nClubTotal+" <UW>club</UW>.</li>");
		else
			sbTotal.append("<li> <UW>You have</UW> "+nClubTotal+" <UW>clubs</UW>.</li>");

		sbTotal.append("</ul>");

		return sbTotal.toString();
	}

	/**
	 * Returns the storage record for the user's code, or a fresh
	 * CommunityStorageInfo.getInstance(true) when none exists. The user must exist, because urInfo
	 * is dereferenced without a check.
	 */
	public CommunityStorageInfo getStorage(String sDomainName, int nUserId)
	{
		CommunityUserInfo urInfo = getItem(sDomainName, nUserId, null, null);
		
		CommunityStorage db = new CommunityStorage();
		
		CommunityStorageInfo info = db.getItemByMd5(sDomainName, urInfo.UserCode);
		if (info == null)
			info = CommunityStorageInfo.getInstance(true);
		
		return info;
	}
	
	private String getUrlLink(String sSubDomain, String sText, String sMD5)
	{
		String sLinkUrl = "<a href='http://member."+Service.getDomain()+"/prg/ac?do=@sw&pg=signin&nexturl=http://[$subdomain$]."+Service.getDomain()+"/[folder]/index.html'>[$text$]</a>";
		String sLink = Utilities.replaceContent(sLinkUrl, "[$subdomain$]", sSubDomain);
		
		if (sMD5 != null && sMD5.length()>0)
			sLink = Utilities.replaceContent(sLink, "[folder]", sMD5);
		
		return Utilities.replaceContent(sLink, "[$text$]", sText);
	}	

	public static void main(String args[])
	{
		CommunityUser db = new CommunityUser();
		
		// Sample criteria: the email and tags pairs plus the two-word name are turned into
		// conditions, while the submit and Reset pairs are ignored. The result list is discarded.
		String sCriteria = "|email:user@mail.example|tags:test , sports, |peoplename:Jane Doe|submit:Submit|Reset:Reset";
		
		db.searchUsers("www.portal.example", sCriteria);
	}
}
