package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.model.CommunityUserRelationInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

/**
 * Each row is one directed relation from OwnerID to UserID with a FriendType, so a mutual
 * friendship needs two rows.
 */
public class CommunityUserRelation extends DBCenter {

	public static final String TABLE_NAME = "CommunityUserRelation";
	
	/**
	 * Returns true without touching FriendType when the owner-user row already exists; caches are
	 * cleared only after a real insert.
	 */
	public boolean insertItem(
			String sDomainName,
			int nOwnerId, 
			int nUserId, 
			short nFriendType) {
		String sSelectSql = "select count(*) from " + TABLE_NAME + 
		" where OwnerID=" + nOwnerId + " and UserID=" + nUserId;
		int nTotal = getTotal(sDomainName, sSelectSql);
		if (nTotal > 0) {
			return true; // already had the row in database.
		}
		
		CommunityUserRelationInfo info = CommunityUserRelationInfo.getInstance(true);
		info.OwnerID = nOwnerId;
		info.UserID = nUserId;
		info.FriendType = nFriendType;
		
		boolean bRet = setItem(sDomainName, info, TABLE_NAME, null, true);
		if (bRet) { // clear cache for both users.
			CommunityClub.clearCache(sDomainName, nUserId);
			CommunityClub.clearCache(sDomainName, nOwnerId);
		}
		
		return bRet;
	}

	/*
	 * Sets the friend type of the relation, then updates the reverse
	 * relation too, adding it when it is missing.
	 */
	public boolean updateType(
			String sDomainName,
			int nOwnerId,
			int nUserId,
			short nFriendType) {
		String sUpdateSql = "update " + TABLE_NAME + " set FriendType=" + nFriendType + 
		",CreateDate='" + Utilities.getTodayDateTime() + "'";
		String sCondition = "where OwnerID=" + nOwnerId + " and UserID=" + nUserId;
		// The reverse row is only touched when the forward row existed; if no forward row matched,
		// this returns false and inserts nothing.
		boolean bRet = updateItem(sDomainName, sUpdateSql + sCondition) > 0;
		if (bRet) { // if associate
			// update the other way.
			sCondition = "where OwnerID=" + nUserId + " and UserID=" + nOwnerId;
			// When no reverse row matched the update, one is inserted so both directions end up
			// holding the same FriendType.
			if (updateItem(sDomainName, sUpdateSql + sCondition) <= 0) {
				insertItem(sDomainName, nUserId, nOwnerId, nFriendType);
			}
		}
		
		return bRet;
	}
	
	public boolean isOwnerFriend(
			String sDomainName,
			int nOwnerId,
			int nUserId,
			short nFriendType) {
		String sSql = "select count(*) from " + TABLE_NAME + 
			" where OwnerID=" + nOwnerId + " and UserID=" + nUserId;
		// An empty sub-condition leaves FriendType unfiltered.
		String sSubCond = Utilities.getAccessModeQuery("FriendType", nFriendType);
		if (sSubCond.length() > 0) {
			sSql = sSql + " and " + sSubCond;
		}
		return getTotal(sDomainName, sSql) > 0;
	}
	
	public boolean isOwnersFriend(
			String sDomainName,
			String sOwnerIds,
			int nUserId,
			short nFriendType) {
		String sSql = "select count(*) from " + TABLE_NAME + 
			" where OwnerID in (" + toIdList(sOwnerIds) + ") and UserID=" + nUserId;
		String sSubCond = Utilities.getAccessModeQuery("FriendType", nFriendType);
		if (sSubCond.length() > 0) {
			sSql = sSql + " and " + sSubCond;
		}
		return getTotal(sDomainName, sSql) > 0;
	}
	
	/*
	 * delete user in every group.
	 * remove all rows associated the user.
	 */
	public int deleteOwner(String sDomainName, int nOwnerId) {
		// Friend ids, and the users who had added the owner, must be read before the delete,
		// since the rows they come from are removed with it.
		int[] arIds = getFriendIds(sDomainName, nOwnerId, 0);
		List ltFriended = getAllFriended(sDomainName, nOwnerId, 0);

		// Removes the owner's rows in both directions.
		String sDeleteSql = "delete from " + TABLE_NAME + " where OwnerID=" + nOwnerId + " or UserID=" + nOwnerId;
		int nRet = deleteItem(sDomainName, sDeleteSql);
		if (nRet > 0) { // clear cache for the owner and the users who had added it.
			CommunityClub.clearCache(sDomainName, nOwnerId);
			for (int i = 0; i < ltFriended.size(); i ++) {
				CommunityClub.clearCache(sDomainName, ((CommunityUserInfo) ltFriended.get(i)).UserID);
			}
		}
		if (nRet > 0 && arIds != null) { // clear cache for the friends.
			for (int i = 0; i < arIds.length; i ++) {
				CommunityClub.clearCache(sDomainName, arIds[i]);
			}
		}
		return nRet;
	}
	
	// delete the relation row between the owner and the user.
	public int deleteUser(String sDomainName, int nOwnerId, int nUserId) {
		// The friends of the user, not the owner, are collected, because those are the caches
		// cleared after the delete, with the owner's and the user's own.
		int[] arIds = getFriendIds(sDomainName, nUserId, 0);
		
		String sDeleteSql = "delete from " + TABLE_NAME + " where OwnerID=" + nOwnerId + " and UserID=" + nUserId;
		int nRet = deleteItem(sDomainName, sDeleteSql);
		if (nRet > 0) { // clear cache for both users.
			CommunityClub.clearCache(sDomainName, nUserId);
			CommunityClub.clearCache(sDomainName, nOwnerId);
		}
		if (nRet > 0 && arIds != null) { // clear cache for the user's friends.
			for (int i = 0; i < arIds.length; i ++) {
				CommunityClub.clearCache(sDomainName, arIds[i]);
			}
		}
		
		return nRet;
	}
	
	public int getTotal(
			String sDomainName,
			int nUserId,
			int nAccessMode,
			String sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME;
		String sCondition = "";
		// A user id of zero or less counts relations across all owners.
		if (nUserId > 0) {
			sCondition = sCondition + "OwnerID=" + nUserId;
		}
		String sSubCond = Utilities.getAccessModeQuery("FriendType", nAccessMode);
		if (sSubCond.length() > 0) {
			if (sCondition.length() > 0) {
				sCondition = sCondition + " and ";
			}
			sCondition = sCondition + sSubCond;
		}
		if (sSinceDate != null) {
			if (sCondition.length() > 0) {
				sCondition = sCondition + " and ";
			}
			// The date is escaped and compared as text against CreateDate.
			sCondition = sCondition + "CreateDate>='" + toSqlLiteral(sSinceDate) + "'";
		}
		if (sCondition.length() > 0) {
			sSql = sSql + " where " + sCondition;
		}
		
		return getTotal(sDomainName, sSql);
	}
	
	public List getAll(String sDomainName, int nOwnerId, int nAccessMode) {
		String sSql = "select a.*,b.FriendType as m_FriendType " +
		"from CommunityUser as a, CommunityUserRelation as b " +
		"where a.UserID=b.UserID and b.OwnerID=" + nOwnerId;
		String sSubCond = Utilities.getAccessModeQuery("b.FriendType", nAccessMode);
		if (sSubCond.length() > 0) {
			sSql = sSql + " and " + sSubCond;
		}
		return getList(sDomainName, sSql, true, CommunityUserInfo.class);
	}
	
	public List getAllFriended(String sDomainName, int nUserId, int nAccessMode) {
		String sSql = "select * from CommunityUser where UserID in ( select OwnerID FROM CommunityUserRelation" + 
		" where UserID=" + nUserId;
		String sSubCond = Utilities.getAccessModeQuery("FriendType", nAccessMode);
		if (sSubCond.length() > 0) {
			sSql = sSql + " and " + sSubCond;
		}
		// Closes the subquery opened above, after the optional FriendType filter.
		sSql = sSql + ")";
		return getList(sDomainName, sSql, true, CommunityUserInfo.class);
	}
	
	public int[] getFriendIds(String sDomainName, int nOwnerId, int nAccessMode) {
		String sFriends =getFriendIds2(sDomainName, nOwnerId, nAccessMode);
		// No friends yields null, not an empty array; callers test for null.
		if (sFriends == null || sFriends.length() == 0) {
			return null;
		}
		String[] arFriends = sFriends.split(",");
		int[] arId = new int[arFriends.length];
		for (int i = 0; i < arFriends.length; i ++) {
			arId[i] = Utilities.getInt(arFriends[i], -1);
		}
		return arId;
	}
	
	public String getFriendIds2(String sDomainName, int nOwnerId, int nAccessMode) {
		String sSql = "select UserID FROM CommunityUserRelation" + 
		" where OwnerID=" + nOwnerId + " and UserID<>" + nOwnerId;
		String sSubCond = Utilities.getAccessModeQuery("FriendType", nAccessMode);
		if (sSubCond.length() > 0) {
			sSql = sSql + " and " + sSubCond;
		}
		sSql = sSql + " group by UserID";
		return getIDs(sDomainName, sSql);
	}
	
	public int getToBeTotal(
			String sDomainName,
			int nUserId,
			String sSinceDate) {
		// Counts by UserID, meaning how many owners have added this user, unlike getTotal which
		// counts by OwnerID.
		String sSql = "select count(*) from " + TABLE_NAME;
		if (nUserId > 0) {
			sSql = sSql + " where UserID=" + nUserId;
		}
		if (sSinceDate != null) {
			if (nUserId > 0) {
				sSql = sSql + " and CreateDate>='" + toSqlLiteral(sSinceDate) + "'";
			} else {
				sSql = sSql + " where CreateDate>='" + toSqlLiteral(sSinceDate) + "'";
			}
		}
		return getTotal(sDomainName, sSql);
	}
	
	// rebuilds a comma separated id list from its numeric values.
	private static String toIdList(String sIds) {
		// Null gives null; blank pieces are dropped, so " 3,,7 " becomes "3,7".
		if (sIds == null) {
			return null;
		}
		String[] arIds = sIds.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arIds.length; i ++) {
			String sId = arIds[i].trim();
			if (sId.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Utilities.getInt(sId, -1));
		}
		return sb.toString();
	}
	
	// escapes a value placed inside a quoted SQL string literal.
	private static String toSqlLiteral(String sValue) {
		// Doubles backslashes and single quotes, e.g. a'b\c becomes a''b\\c. The value must not be
		// null.
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}
	
}
