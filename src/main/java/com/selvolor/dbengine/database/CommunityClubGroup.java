/*
 * Manages club membership rows in CommunityClubGroup and decides who may join a club. joinClub
 * checks existing membership, the club and user records, the club's open flag, its e-mail domain
 * policy and its friendship policies, then inserts through insertItem. isClubMember answers from
 * m_hmAllDomain, a static map shared by all instances, keyed domain-clubId_userId and holding "1"
 * or "0"; on a miss it falls back to two count queries. The methods that add or delete rows also
 * clear CommunityClub caches for the users involved and evict or clear entries in this map, so
 * later membership checks reach the database.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityClubGroupInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommunityClubGroup extends DBCenter
{
	 public static final String TABLE_NAME = "CommunityClubGroup";
	 /**
	  * Holds memoised isClubMember results as "1" or "0". The synchronized wrapper runs each
	  * single get, put or remove call under the map's lock.
	  */
	 private static Map m_hmAllDomain = Collections.synchronizedMap(new HashMap());

	 public static final short JOINCLUB_SUCCESSFUL = 0;
	 public static final short JOINCLUB_NOTEXISTING = 1;
	 public static final short JOINCLUB_USERNOTFOUND =2;
	 public static final short JOINCLUB_DOMAINNOTMATCH = 3;
	 public static final short JOINCLUB_NOTOWNERFRIEND = 4;
	 public static final short JOINCLUB_NOTMEMBERSFRIEND = 5;
	 public static final short JOINCLUB_PRIVATECLUB = 6;
	 public static final short JOINCLUB_ADDITEMERROR = 7;
	 public static final short JOINCLUB_DENYJOIN = 8;
	 public static final short JOINCLUB_MEMBEREXISTING = 10;

	 /**
	  * Checks run in a fixed order. An existing member returns 10 before the club or user is
	  * loaded. Every failed rule ends in JOINCLUB_DENYJOIN.
	  */
	 public int joinClub(String sDomainName,int nClubId, int nUserId) {
		 String sSelectSql = "select count(*) from CommunityClubGroup where ClubID=" + nClubId + " and UserID=" + nUserId ;
		 if ( getTotal(sDomainName, sSelectSql) > 0 ) {
			 return JOINCLUB_MEMBEREXISTING;
		 }

		 CommunityClub db = new CommunityClub();
		 CommunityClubInfo clubInfo = db.getItem(sDomainName,nClubId);
		 if ( clubInfo == null ) {
			 return JOINCLUB_NOTEXISTING;
		 }

		 CommunityUser dbUser = new CommunityUser();
		 CommunityUserInfo urInfo = dbUser.getItem(sDomainName,nUserId, null,null);
		 if ( urInfo == null ) {
			 return JOINCLUB_USERNOTFOUND;
		 }
		 // Bit 8 of AccessMode opens the club to anyone: AccessMode 9 passes and 7 does not.
		 boolean bCanjoin = ((clubInfo.AccessMode & 8) == 8) ;

		 if ( !bCanjoin ) {
			// Without that bit, the e-mail text from its last '@' is lowercased and must end with
			// '@' plus the lowercased policy value. MemberPolicyMemberType above 64 opens the club
			// only when no e-mail policy is set.
			if ( Utilities.getValue(clubInfo.MemberPolicyEmail).trim().length() > 0)  {
				int nIndex = urInfo.EMail.lastIndexOf('@');

				if ( urInfo.EMail.substring(nIndex).toLowerCase().endsWith('@' + clubInfo.MemberPolicyEmail.toLowerCase()) ) {
					bCanjoin =true;
				}
			}  else if(clubInfo.MemberPolicyMemberType > 64) {
				bCanjoin =true;
			}
		 }

		 // Bit 1 of MemberPolicyMemberType admits friends of the club owner, and bit 2 admits
		 // friends of any current member. Each check runs only while the user is still refused, so
		 // a type of 3 tries the owner first.
		 if ( !bCanjoin && (clubInfo.MemberPolicyMemberType & 1) == 1) {
			 CommunityUserRelation dbFriend = new CommunityUserRelation();
			 if ( dbFriend.isOwnerFriend(sDomainName,clubInfo.UserID,nUserId,(short) 0 )) {
				 bCanjoin = true;
			 }
		 }

		 if ( !bCanjoin && (clubInfo.MemberPolicyMemberType & 2) == 2) {

			 // Member ids come as one comma-separated list in join order and are passed whole to
			 // the friendship check.
			 String sMemberIds = getAllIds(sDomainName,nClubId);
			 CommunityUserRelation dbFriend = new CommunityUserRelation();
			 if ( dbFriend.isOwnersFriend(sDomainName,sMemberIds,nUserId,(short) 0)) {
				 bCanjoin = true;
			 }

		 }

		 int nRet = JOINCLUB_DENYJOIN;
		 if ( bCanjoin ) {
			// insertItem already maps a failed insert to JOINCLUB_ADDITEMERROR. On success the
			// joiner's and the owner's CommunityClub caches are cleared, and this pair's cached
			// membership answer is dropped so an earlier "0" is not served.
			nRet = insertItem(sDomainName, nClubId,nUserId);
			if ( nRet == JOINCLUB_SUCCESSFUL ) {
				CommunityClub.clearCache(sDomainName, nUserId);
				CommunityClub.clearCache(sDomainName, clubInfo.UserID);
				m_hmAllDomain.remove(sDomainName + "-" + nClubId+"_" + nUserId );
			}
			else nRet = JOINCLUB_ADDITEMERROR;
		 }
		return nRet;
	 }

	 public int insertItem(String sDomainName,int nClubId,int nUserId) {
		CommunityClubGroupInfo info = CommunityClubGroupInfo.getInstance(true);
		info.ClubID = nClubId;
		info.UserID = nUserId;
		// The boolean result of setItem maps to 0 on success or 7 on failure.
		return setItem(sDomainName, info, TABLE_NAME, null, true) ? JOINCLUB_SUCCESSFUL : JOINCLUB_ADDITEMERROR;
	 }

	 public int deleteThisClub(String sDomainName,int nClubId) {
		// Member ids are read before the delete, because the rows they come from are gone
		// afterwards.
		int[] arIds = getMemberIds(sDomainName,nClubId);
		String sDeleteSql = "delete from CommunityClubGroup where ClubID=" + nClubId;
		int nRet = deleteItem(sDomainName, sDeleteSql);

		// Caches change only when rows were deleted, so a club with no members leaves them as they
		// are.
		if ( nRet > 0  && arIds != null) {
			for(int i=0;i<arIds.length;i++) {
				CommunityClub.clearCache(sDomainName, arIds[i]);
			}
			// The whole membership cache is cleared, as in removeMemberFromAll.
			m_hmAllDomain.clear();
		}
		return nRet;
	 }

	 public int removeClubMember(String sDomainName,int nClubId,int nUserId) {
		String sDeleteSql = "delete from CommunityClubGroup where ClubID=" + nClubId + " and UserID=" + nUserId;
		int nRet = deleteItem(sDomainName, sDeleteSql);
		if ( nRet > 0 ) {
			CommunityClub.clearCache(sDomainName, nUserId);
			// Only this pair's cached answer is evicted, and the user's entries for other clubs
			// stay.
			m_hmAllDomain.remove(sDomainName + "-" + nClubId+"_" + nUserId );
		}
	 	return nRet;
	 }

	 public int removeMemberFromAll(String sDomainName,int nUserId) {
		String sDeleteSql = "delete from CommunityClubGroup where UserID=" + nUserId;
		int nRet = deleteItem(sDomainName, sDeleteSql);
		if ( nRet > 0 ) {
			CommunityClub.clearCache(sDomainName, nUserId);
			// Keys for this user are spread over every club, so the whole map is cleared rather
			// than searched.
			m_hmAllDomain.clear();
		}


	 	return nRet;
	 }

	 public boolean isClubMember(String sDomainName,int nClubId,int nUserId,short nAccessMode) {
		// A cached answer skips both queries. Negative answers are cached too and remain until a
		// join or a removal evicts them.
		String sRet = (String) m_hmAllDomain.get(sDomainName + "-" + nClubId+"_" + nUserId);
		if ( sRet != null) {
			return "1".equalsIgnoreCase(sRet);
		}

		String sSql = "select count(*) from CommunityClubGroup " +
		 "where ClubID=" + nClubId + " and UserID=" + nUserId;
		boolean bRet = getTotal(sDomainName, sSql) > 0;

		if ( !bRet ) {
			// A non-member still counts as a member when the club has MemberPolicyMemberType above
			// 64 and AccessMode below 2.
			sSql = "select count(*) from CommunityClub " +
		"where MemberPolicyMemberType>64 and AccessMode<2 and ClubID=" + nClubId;
		bRet = getTotal(sDomainName, sSql) > 0;
		}

		m_hmAllDomain.put(sDomainName + "-" + nClubId+"_" + nUserId, bRet ? "1" : "0");
		return bRet;
	}

	 public String getAllIds(String sDomainName,int nClubId) {
		// Ordering by CreateDate lists members in join order. getMemberIds splits this result on
		// commas.
		String sSql = "select UserID FROM CommunityClubGroup where ClubID=" + nClubId + " order by CreateDate asc";
		return getIDs(sDomainName,sSql);
	 }

	 public String getAllClubIdsByUser(String sDomainName,int nUserId) {
		String sSql = "select ClubID FROM CommunityClubGroup where UserID=" + nUserId;
		return getIDs(sDomainName,sSql);
	 }

	 public String getAllClubIdsByFriendIds(String sDomainName,String sFriendIds) {
		// An empty cleaned list returns "" without a query, so no empty IN clause is built. The
		// group by keeps each club once.
		String sIdList = toIdList(sFriendIds);
		if ( sIdList.length() > 0 ) {
			String sSql = "select ClubID FROM CommunityClubGroup where UserID in (" + sIdList + ") group by ClubID";
			return getIDs(sDomainName, sSql);
		}

		return "";
	 }

	 /**
	  * Keeps only the entries that parse as ints, in their order: " 3, x,,7" becomes "3,7".
	  */
	 private static String toIdList(String sIds) {
		StringBuilder sb = new StringBuilder();
		String[] arIds = sIds.split(",");
		for(int i=0;i<arIds.length;i++) {
			String sId = arIds[i].trim();
			if ( sId.length() == 0 ) {
				continue;
			}
			try {
				int nId = Integer.parseInt(sId);
				if ( sb.length() > 0 ) {
					sb.append(',');
				}
				sb.append(nId);
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	 }


	 /**
	  * 获取某个Club里的成员列表.
	  */
	 public int[] getMemberIds(String sDomainName,int nClubId  ) {
		 // A null or empty list returns null instead of an empty array, which deleteThisClub
		 // checks for.
		 String sMemberIds = getAllIds(sDomainName,nClubId);
		 if ( sMemberIds != null && sMemberIds.length() !=0) {
			 String[] arMembers = sMemberIds.split(",");
			 int[]  arId = new int[arMembers.length];
			 for(int i=0;i<arMembers.length;i++)  {
				 arId[i]  =  Utilities.getInt(arMembers[i],-1);
			 }
			 return arId;
		 }
		 return null;
	 }
}
