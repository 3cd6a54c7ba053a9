/*
 * Stores and queries community clubs and the items posted to them (favorites, shop entries, blogs,
 * Q&A, pages, files, quizzes, tracks), on top of the SQL helpers inherited from DBCenter.
 * Creating, updating and deleting a club also touch CommunityClubGroup membership rows, and
 * deleting cascades to every related item table. Several list queries are memoised in one static
 * map keyed by domain, user and access mode, and every write calls clearCache so the affected
 * users' entries are rebuilt on next read. List SQL is assembled by string concatenation, with
 * quotes doubled in free-text inputs, and is paged as page times page size.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityClub extends DBCenter{
	public static final String TABLE_NAME="CommunityClub";
	/**
	 * Read right after an insert, inside the same transaction, to recover the ClubID the new row
	 * received.
	 */
	public static final String GETID="select max(ClubID) from CommunityClub";
	
	/**
	 * Shared by every instance and every domain; keys are "domain_user_accessMode" for popular
	 * lists and the same with "_Matched" appended for matched lists.
	 */
	private static Map m_hmAllDomain=Collections.synchronizedMap(new HashMap());
	/**
	 * Inserts a club and gives its owner a default membership row; returns the new ClubID, or -1
	 * when the transaction could not start or the insert failed.
	 */
	public int addItem(String sDomainName,CommunityClubInfo info,boolean bReturn){		
		// Preset so every failure path returns -1 without further bookkeeping.
		info.ClubID=-1;
		
		// The table name is passed only when the caller wants the new ID returned.
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)){
			//update tag
			info.Tag=getTags(info.m_Tag);
			
			//save item
			if(info.ItemPermitFlag<0){
				// Negative permit flags are stored as 0.
				info.ItemPermitFlag=0;
			}
			// The ID is read with GETID only after a successful insert, so a failed insert leaves
			// ClubID at -1.
			if(setItem(sDomainName, info, TABLE_NAME, null, true)){
				//return info
				info.ClubID=getID(sDomainName, GETID);
				
				//save default Group
				CommunityClubGroup dbGroup=new CommunityClubGroup();
				// Makes the owner the first member of the new club, so membership-based lists
				// include it.
				dbGroup.insertItem(sDomainName, info.ClubID, info.UserID);
				// Drops the owner's cached lists so the new club appears on the next read.
				clearCache(sDomainName,info.UserID);
			}
			// Only reached when startTransaction succeeded, so every started transaction is ended
			// here.
			endTransaction();
			}
		return info.ClubID;
	}
	
	/**
	 * Overwrites the club row matching info.ClubID; returns null if the write fails, otherwise the
	 * reloaded row when bReturn is set, else the passed object.
	 */
	public CommunityClubInfo updateItem(String sDomainName,CommunityClubInfo info,boolean bReturn){
		
		//save item
		String sCondition="ClubID="+info.ClubID;
		
		//update tag
		info.Tag=getTags(info.m_Tag);
		info.LastAction=1;
		// CreateDate is reset to now, so an edited club sorts first in the CreateDate DESC lists.
		info.CreateDate=Utilities.getTodayDateTime();
		
		if(!setItem(sDomainName, info,TABLE_NAME, sCondition,false)){
			return null;
		}
		
		//clear cache
		CommunityClubGroup dbGroup=new CommunityClubGroup();
		// Every member's cached lists may contain this club, so each member's cache entries are
		// dropped, then the owner's.
		int[] arIds=dbGroup.getMemberIds(sDomainName, info.ClubID);
		if(arIds!=null){
			for(int i=0;i<arIds.length;i++){
				clearCache(sDomainName,arIds[i]);
			}
		}
		clearCache(sDomainName,info.UserID);
		
		if(bReturn){
			return getItem(sDomainName, info.ClubID);
		}else{
			return info;
		}
	}
	
	/**
	 * Removes cached lists for one user in one domain; a user ID of 0 or less, or 1, empties the
	 * whole cache for all domains.
	 */
	public static void clearCache(String sDomainName,int nUserId){
		// User 1's clubs feed the anonymous popular list of every domain, so a change there cannot
		// be scoped to one key prefix.
		if(nUserId<=0 || nUserId==1){
			m_hmAllDomain.clear();
		}else{
			// Keys are copied to an array first so removing entries does not disturb iteration
			// over the live key set.
			Object[] arKey=m_hmAllDomain.keySet().toArray();
			for(int i=0;arKey!=null&&i<arKey.length;i++){
				// The trailing underscore keeps user 12 from matching user 123: prefix "d_12_"
				// removes "d_12_0" and "d_12_0_Matched" but not "d_123_0".
				if(((String)arKey[i]).startsWith(sDomainName+"_"+nUserId+"_")){
					m_hmAllDomain.remove(arKey[i]);
				}
			}
		}
	}
	
	/**
	 * Loads with tags unwrapped; the repeated unwrap below works from the same Tag and so yields
	 * the same m_Tag.
	 */
	public CommunityClubInfo getItem(String sDomainName,int nId){
		CommunityClubInfo info = getItem(sDomainName, nId, true);
		
		if(info!=null){
			if(info.Tag!=null && info.Tag.length()>2){
				info.m_Tag=info.Tag.substring(1,info.Tag.length()-1);
			}
		}
		
		return info;
	}
	
	/**
	 * Loads one club by ID; the result is null when no row matches.
	 */
	public CommunityClubInfo getItem(String sDomainName,int nId, boolean bIncludeTag){
		String sSql="select * from "+TABLE_NAME+ " where ClubID="+nId;
		CommunityClubInfo info =(CommunityClubInfo)getItem(sDomainName, sSql, new CommunityClubInfo());
		
		if(info!=null && bIncludeTag){
			// Drops the first and last character of Tag, so a 5-character Tag gives the 3
			// characters between them; a Tag of 2 characters or fewer leaves m_Tag unset.
			if(info.Tag!=null && info.Tag.length()>2){
				info.m_Tag=info.Tag.substring(1,info.Tag.length()-1);
			}
		}
		
		return info;
	}
	
	/**
	 * Same lookup as getItem with the tag flag, returned as JSON text.
	 */
	public String getJsonItem(String sDomainName,int nId, boolean bIncludeTag){
		CommunityClubInfo info = getItem(sDomainName,nId,bIncludeTag);
		return JsonSerializer.serialize2(info);
    }
	
	public CommunityClubInfo getItemByQuery(String sDomainName,int nUserId,String sQuery){
		//escape quotes for the SQL literal
		String sSafeQuery=sQuery==null?null:sQuery.replace("\\", "\\\\").replace("'", "''");
		// Searches the user's own clubs plus those owned by user 1; a quote in the query is
		// doubled, so O'Brien becomes O''Brien inside the LIKE literal.
		String sSql="select * from "+TABLE_NAME+ " where (UserID="+nUserId+" or UserID=1)"
				+ " and Description like '%"+sSafeQuery+"%'";
		return (CommunityClubInfo)getItem(sDomainName, sSql,new CommunityClubInfo());
	}
	
	/**
	 * Joins the owner's CommunityUser row so its UserCode comes back in the m_UserCode field of
	 * the result.
	 */
	public CommunityClubInfo getItemWithMD5(String sDomainName,int nClubId){
		String sSql=
		"select a.*,b.UserCode as m_UserCode from CommunityClub a, CommunityUser b where a.UserID=b.UserID and a.ClubID="+nClubId;
		return (CommunityClubInfo)getItem(sDomainName, sSql,new CommunityClubInfo());
	}
	
	/**
	 * Deletes one club when nId is 0 or more, otherwise every club owned by nUserId, then cascades
	 * to related tables; returns the delete count from deleteItem.
	 */
	public int deleteItem(String sDomainName,int nId,int nUserId){
		String sIds=null;
		int nRet=-1;
		String sSql="";
		if(nId>=0){//delete by clubid
			sSql="delete from "+TABLE_NAME+ " where ClubID="+nId;
			nRet=deleteItem(sDomainName,sSql);
			if(nRet>0){
				sIds=Integer.toString(nId);
			}
		}else{//delete by userid
			// The owner's club IDs are collected before the delete, since afterwards the select
			// would find nothing to cascade to.
			sSql="select ClubID from "+TABLE_NAME+ " where UserID="+nUserId;
			sIds=getIDs(sDomainName, sSql);
			
			sSql="delete from "+TABLE_NAME+ " where UserID="+nUserId;
			nRet=deleteItem(sDomainName,sSql);
		}
		
		//delete related items of the clubs
		if(nRet>0 && sIds!=null){
			// sIds is a comma-separated ID list, e.g. "4,9" gives two cascade passes.
			String[] arId=sIds.split(",");
			CommunityClubGroup dbClubGroup=new CommunityClubGroup();
			CommunityFavorite dbFavorite=new CommunityFavorite();
			CommunityBlog dbBlog=new CommunityBlog();
			CommunityShop dbShop=new CommunityShop();
			CommunityQA dbQA=new CommunityQA();
			CommunityPage dbPage=new CommunityPage();
			CommunityFile dbFile=new CommunityFile();
			CommunityTalkBack dbTalk=new CommunityTalkBack();
			CommunityPollItem dbPollItem=new CommunityPollItem();
			// Each pass removes memberships and, keyed by club, the favorites, shop entries,
			// blogs, Q&A, pages, files, talkbacks and poll items; -1 fills the arguments not used
			// for a club-scoped delete.
			for(int i=0;i<arId.length;i++){
				dbClubGroup.deleteThisClub(sDomainName, Integer.parseInt(arId[i]));
				dbFavorite.deleteItem(sDomainName, -1, -1, Integer.parseInt(arId[i]));
				dbBlog.deleteItem(sDomainName,-1,-1,Integer.parseInt(arId[i]));
				dbShop.deleteItem(sDomainName,-1,-1,Integer.parseInt(arId[i]));
				dbQA.deleteItem(sDomainName,-1,-1,Integer.parseInt(arId[i]));
				dbPage.deleteItem(sDomainName,-1,-1,Integer.parseInt(arId[i]));
				dbFile.deleteItem(sDomainName, -1, -1, null, Integer.parseInt(arId[i]));
				// Talkbacks and poll items are addressed by type code 9 plus the club ID.
				dbTalk.deleteItem(sDomainName,(short)9, Utilities.getInt(arId[i], -1));
				dbPollItem.deleteItem(sDomainName,(short)9, Utilities.getInt(arId[i], -1));
			}
			
			//clear cache
			clearCache(sDomainName,nUserId);
		}
		
		return nRet;
	}
	
	/**
	 * Counts clubs under optional filters: a user ID above 0, an access mode above 0, an AutoFeed
	 * value of 0 or more, and a since-date.
	 */
	public int getTotal(String sDomainName,int nUserId,short nAccessMode,short nSearched, String sSinceDate){
		String sSql="select count(*) from "+TABLE_NAME;
		//escape quotes for the SQL literal
		if(sSinceDate!=null){
			sSinceDate=sSinceDate.replace("\\", "\\\\").replace("'", "''");
		}
		String sCondition="";
		if(nUserId>0){
			sCondition="UserID="+nUserId;
		}
		if(nAccessMode>0){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+="AccessMode="+nAccessMode;
		}
		// -1 disables this filter, while 0 is a real filter value.
		if(nSearched>=0){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+="AutoFeed="+nSearched;
		}
		
		if(sSinceDate!=null){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			// Example: user 5 with a date and no other filters gives "where UserID=5 and
			// CreateDate>='…'".
			sCondition+=" CreateDate>='"+sSinceDate+"'";
		}
		
		if(sCondition.length()>0){
			sSql+=" where "+sCondition;
		}
		
		return getTotal(sDomainName, sSql);
	}
	
	/**
	 * Same filters as getTotal, returning one page of clubs newest first, optionally with tags
	 * unwrapped.
	 */
	public List getTotalList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,short nAccessMode,short nSearched,
			boolean bIncludeTags, String sSinceDate){
		String sSql="select * from "+TABLE_NAME;
		//escape quotes for the SQL literal
		if(sSinceDate!=null){
			sSinceDate=sSinceDate.replace("\\", "\\\\").replace("'", "''");
		}
		String sCondition="";
		if(nUserId>0){
			sCondition="UserID="+nUserId;
		}
		if(nAccessMode>0){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+="AccessMode="+nAccessMode;
		}
		if(nSearched>=0){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+="AutoFeed="+nSearched;
		}
		
		if(sSinceDate!=null){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+=" CreateDate>='"+sSinceDate+"'";
		}
		
		if(sCondition.length()>0){
			sSql+=" where "+sCondition;
		}
		
		// Page 2 at 10 per page starts at row 20; a page size of 0 or less starts at row 0.
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		
		List ltInfo=getList(sDomainName, sSql,"CreateDate","DESC",nStartRow,nMaxPerPage, false, CommunityClubInfo.class);
		
		if(bIncludeTags){
			for(int i=0;i<ltInfo.size();i++){
				CommunityClubInfo info=(CommunityClubInfo)ltInfo.get(i);
				if(info.Tag!=null && info.Tag.length()>2){
					info.m_Tag=info.Tag.substring(1,info.Tag.length()-1);
				}
			}
		}
		
		return ltInfo;
	}
	
	/**
	 * Lists clubs by relation to the user: flag 1 owned, 4 joined, 2 joined but not owned, 8 owned
	 * by premium users plus the user's own; any other flag adds no user condition.
	 */
	public List getSpecialList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,
			int nAccessMode,short nIncludeFlag, boolean bIncludeTags){
		String sSql="select * from "+TABLE_NAME;
		// Anonymous callers are forced onto the premium-owner view.
		if(nUserId<=0){
			nIncludeFlag=8;
		}
		
		String sCondition="";
		
		if(nIncludeFlag==1){
			//only login user
			sCondition="UserID="+nUserId;
		}else if(nIncludeFlag==4 || nIncludeFlag==2){
			// Joined clubs come from CommunityClubGroup membership rows for the user.
			String sClubIds=getIDs(sDomainName,"select ClubID from CommunityClubGroup where UserID="+nUserId);
			
			// An empty ID list returns early instead of building an "in ()" clause.
			if(sClubIds==null || sClubIds.length()==0){
				return new ArrayList();
			}
			
			sCondition="ClubID in ("+sClubIds+")";
			
			if(nIncludeFlag==2){
				sCondition+=" and UserId<>"+nUserId;
			}
		}else if(nIncludeFlag==8){
			// The user's own ID is appended to the premium owner list, e.g. "3,8" and user 5
			// becomes "3,8,5".
			CommunityUser db=new CommunityUser();
			String sUserIds=db.getPremiumUserIds(sDomainName);
			
			if(nUserId>0){
				if(sUserIds==null || sUserIds.length()==0){
					sUserIds=""+nUserId;
				}else{
					sUserIds+=","+nUserId;
				}
			}
			
			// Still empty means no premium users and no user ID.
			if(sUserIds==null || sUserIds.length()==0){
				return new ArrayList();
			}
			
			sCondition="UserID in ("+sUserIds+")";
		}
		
		// An empty sub-condition means the access mode adds no filter.
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			if(sCondition.length()>0){
				sCondition+=" and ";
			}
			sCondition+=sSubCond;
		}
		
		if(sCondition.length()>0){
			sSql+=" where "+sCondition;
		}
		
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		
		List ltInfo=getList(sDomainName, sSql,"CreateDate","DESC",nStartRow,nMaxPerPage, false, CommunityClubInfo.class);
		
		if(bIncludeTags){
			for(int i=0;i<ltInfo.size();i++){
				CommunityClubInfo info=(CommunityClubInfo)ltInfo.get(i);
				if(info.Tag!=null && info.Tag.length()>2){
					info.m_Tag=info.Tag.substring(1,info.Tag.length()-1);
				}
			}
		}
		
		return ltInfo;
	}
	
	/**
	 * Builds and caches the full list once per domain, user and mode; anonymous users get user 1's
	 * clubs, others the clubs they joined.
	 */
	public List getPopularList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,int nAccessMode){
		List ltInfo=(List)m_hmAllDomain.get(sDomainName+"_"+nUserId+"_"+nAccessMode);
		if(ltInfo==null){
			if(nUserId<=0){
				String sSql="select * from "+TABLE_NAME+ " where UserID=1";
				
				String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
				if(sSubCond.length()>0){
					sSql+=" and "+sSubCond;
				}
				
				ltInfo=getList(sDomainName, sSql,"CreateDate","DESC",0,-1, false, CommunityClubInfo.class);
			}else{
				// Flag 4 selects joined clubs; page size -1 fetches them all for the cache.
				ltInfo=getSpecialList(sDomainName, nUserId, 0, -1, nAccessMode, (short)4, false);
			}
		
			m_hmAllDomain.put(sDomainName+"_"+nUserId+"_"+nAccessMode, ltInfo);
		}

		// Only the first nMaxPerPage cached entries are copied out; otherwise the cached list
		// object itself is returned, so callers that modify it change the cache.
		if(nMaxPerPage>0 && nMaxPerPage<ltInfo.size()){
			List subInfo=new ArrayList();
			for(int i=0;i<nMaxPerPage;i++){
				subInfo.add(ltInfo.get(i));
			}
			return subInfo;
		}else{
			return ltInfo;
		}
	}
	
	/**
	 * Suggests clubs the user has not joined and that user 1 does not own, cached under a
	 * "_Matched" key.
	 */
	public List getMatchedClubList(String sDomainName,int nUserId,int nPage,int nMaxPerPage,int nAccessMode){
		List ltInfo=(List)m_hmAllDomain.get(sDomainName+"_"+nUserId+"_"+nAccessMode+"_Matched");
		if(ltInfo==null){
			//my info
			CommunityUser dbUser=new CommunityUser();
			CommunityUserInfo urInfo=dbUser.getProfile(sDomainName, nUserId, null);
			
			// Clubs owned by user 1 are excluded here; they are served by getPopularList.
			String sSql="select * from "+TABLE_NAME+ " where UserID<>1";
			
			//exclude my subscribed group;
			CommunityClubGroup dbGroup=new CommunityClubGroup();
			// Already-joined clubs are excluded so only new suggestions remain.
			String sClubIds=dbGroup.getAllClubIdsByUser(sDomainName, nUserId);
			if(sClubIds!=null && sClubIds.length()>0){
				sSql+=" and ClubID not in ("+sClubIds+")";
			}
			
			sSql+=" and (";
				//email
				int nIndex=urInfo.EMail.indexOf('@');
				sSql+="MemberPolicyEmail='"+urInfo.EMail.substring(nIndex+1).replace("\\", "\\\\").replace("'", "''")+"'";
	
				//tag
				if(urInfo.Tag!=null && urInfo.Tag.trim().length()>0){
				}
				
				//personal group members
				CommunityUserRelation dbFriend=new CommunityUserRelation();
				String sFriendIds=dbFriend.getFriendIds2(sDomainName, nUserId, 0);
				if(sFriendIds.length()>0){
					// Also matches clubs owned by a friend when the member-type policy is 1, 3 or
					// above 64.
					sSql+=" or ((MemberPolicyMemberType=1 or MemberPolicyMemberType=3 or MemberPolicyMemberType>64)"+
					" and UserID in ("+sFriendIds+"))";
				}
				
				String sClubIdsofMemberFriends=dbGroup.getAllClubIdsByFriendIds(sDomainName, sFriendIds);
				if(sClubIdsofMemberFriends.length()>0){
					// Also matches clubs that friends have joined when the policy is 2, 3 or above
					// 64.
					sSql+=" or ((MemberPolicyMemberType=2 or MemberPolicyMemberType=3 or MemberPolicyMemberType>64)"+
					" and ClubID in ("+sClubIdsofMemberFriends+"))";
				}
			sSql+=")";
			
			String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
			if(sSubCond.length()>0){
				sSql+=" and "+sSubCond;
			}

			ltInfo=getList(sDomainName, sSql,"CreateDate","DESC",0,-1, false, CommunityClubInfo.class);

			// The result is cached whole; clearCache for this user or a global clear is what
			// refreshes it.
			m_hmAllDomain.put(sDomainName+"_"+nUserId+"_"+nAccessMode+"_Matched", ltInfo);
		}

		if(nMaxPerPage>0 && nMaxPerPage<ltInfo.size()){
			List subInfo=new ArrayList();
			for(int i=0;i<nMaxPerPage;i++){
				subInfo.add(ltInfo.get(i));
			}
			return subInfo;
		}else{
			return ltInfo;
		}
	}
	
	
	
	/**
	 * Returns clubs the user owns, plus joined clubs that pass the access-mode filter; owned clubs
	 * are not filtered by access mode.
	 */
	public List getEmailClubList(String sDomainName,int nUserId,short nAccessMode){
		String sSql="select * from "+TABLE_NAME+ " where UserID="+nUserId;
		
		//include my subscribed groups
		CommunityClubGroup dbGroup=new CommunityClubGroup();
		String sClubIds=dbGroup.getAllClubIdsByUser(sDomainName, nUserId);
		if(sClubIds!=null && sClubIds.length()>0){
			// The parentheses keep the access filter bound to the joined-club branch only.
			sSql+=" or (ClubID in ("+sClubIds+")";
			
			String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
			if(sSubCond.length()>0){
				sSql+=" and "+sSubCond;
			}
		sSql+=")";
		}
		// Grouping by ClubID folds an owned club that is also in the joined list into one row.
		sSql+=" group by ClubID";
		
		return getList(sDomainName, sSql,"CreateDate","DESC", 0,-1,false, CommunityClubInfo.class);
	}
	
	//List of<ClubInfo>
	public List getPopularTagList(String sDomainName,int nPage,int nMaxPerPage,int nAccessMode){
		// Popular tags are the tagged clubs owned by user 1.
		List ltTag=getMyPopularTagList(sDomainName,1,nPage,nMaxPerPage,nAccessMode);

		if(nMaxPerPage>0 && nMaxPerPage<ltTag.size()){
			List subInfo=new ArrayList();
			for(int i=0;i<nMaxPerPage;i++){
				subInfo.add(ltTag.get(i));
			}
			return subInfo;
		}else{
			return ltTag;
		}	
	}
	
	/**
	 * Lists a user's tagged clubs ordered by tag, then newest first, cut to nMaxPerPage when that
	 * is smaller than the list.
	 */
	public List getMyPopularTagList(String sDomainName, int nUserId, int nPage,
			int nMaxPerPage,int nAccessMode) {
		// Length above 2 is the same test that decides whether a Tag can be unwrapped into m_Tag.
		String sSql = "select * from " + TABLE_NAME + " where UserID"
				+ "=" + nUserId + " and  LENGTH(Tag)>2";
		
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			sSql+=" and "+sSubCond;
		}
		sSql+=" order by Tag asc, CreateDate desc";

		List ltTag = getList(sDomainName, sSql, false,
				CommunityClubInfo.class);

		if(nMaxPerPage>0 && nMaxPerPage<ltTag.size()){
			List subInfo=new ArrayList();
			for(int i=0;i<nMaxPerPage;i++){
				subInfo.add(ltTag.get(i));
			}
			return subInfo;
		}else{
			return ltTag;
		}
	}
	
	
	/**
	 * Finds a club among the cached anonymous popular list; returns null if it is not one of user
	 * 1's clubs under that access mode.
	 */
	public CommunityClubInfo getPopularClub(String sDomainName,int nAccessMode,int nClubId){
		List ltClub=getPopularList(sDomainName,-1,0,-1,nAccessMode);
		for(int i=0;i<ltClub.size();i++){
			CommunityClubInfo info=(CommunityClubInfo)ltClub.get(i);
			if(nClubId==info.ClubID){
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Lists items of the type chosen by nTableType (club when unmatched), scoped by nOption to a
	 * club, to open or joined clubs, or to unposted items, optionally limited to club members and
	 * a keyword search.
	 */
	public List getListByClub(String sDomainName, int nClubId, int nPage,
			int nMaxPerPage, short nTableType, int nAccessMode, short nIncludeFlag,
			int nUserId, String sKeywords, int nOption) {
		String sSql;
		String sTableName;
		String sKeyId;
		Class c;
		String sSearch = null;

		//escape quotes for the SQL literal
		if (sKeywords != null) {
			// Doubling quotes keeps keywords inside the LIKE literals built below.
			sKeywords = sKeywords.replace("\\", "\\\\").replace("'", "''");
		}

		// Each type fixes the table, the result class and the columns searched; a search clause is
		// built only for flag 16 with non-blank keywords.
		if (nTableType == 1) {
			sTableName = "CommunityFavorite";
			sKeyId = "FavoriteID";
			c = CommunityFavoriteInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Title like '%"
						+ sKeywords + "%' or Content like '%"
						+ sKeywords + "%')";
			}
		} else if (nTableType == 2) {
			sTableName = "CommunityShop";
			sKeyId = "ShopID";
			c = CommunityShopInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Title like '%"
						+ sKeywords + "%' or Description like '%"
						+ sKeywords + "%')";
			}
		} else if (nTableType == 3) {
			sTableName = "CommunityBlog";
			sKeyId = "BlogID";
			c = CommunityBlogInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Subject like '%"
						+ sKeywords + "%' or Content like '%"
						+ sKeywords + "%')";
			}
		} else if (nTableType == 4) {
			sTableName = "CommunityQA";
			sKeyId = "QAID";
			c = CommunityQAInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Subject like '%"
						+ sKeywords + "%' or Content like '%"
						+ sKeywords + "%')";
			}
		} else if (nTableType == 7) {
			sTableName = "CommunityPage";
			sKeyId = "PageID";
			c = CommunityPageInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Title like '%"
						+ sKeywords + "%' or RSSXml like '%"
						+ sKeywords + "%')";
			}
		} else if (nTableType == 5) {
			sTableName = "CommunityFile";
			sKeyId = "FileID";
			c = CommunityFileInfo.class;
			if (nIncludeFlag == 16 && sKeywords != null
					&& sKeywords.trim().length() > 0) {
				sSearch = "(Description like '%"
						+ sKeywords + "%' or Name like '%"
						+ sKeywords + "%')";
			}
		}else if(nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
			c=CommunityPageInfo.class;
			if(nIncludeFlag==16 && 
					sKeywords!=null && sKeywords.trim().length()>0){
	      sSearch="(Subject like '%"+sKeywords+"%' or "+
	                 "Content like '%"+sKeywords+"%')";			
			}
		}else if(nTableType==16){
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
			c=CommunityQuizInfo.class;
			if(nIncludeFlag==16 && 
					sKeywords!=null && sKeywords.trim().length()>0){
	      sSearch="(Title like '%"+sKeywords+"%' or "+
	                 "Description like '%"+sKeywords+"%')";			
			}
		}else if(nTableType==18){
			sTableName="CommunityTrack";
			sKeyId="TrackID";
			c=CommunityTrackInfo.class;
			if(nIncludeFlag==16 && 
					sKeywords!=null && sKeywords.trim().length()>0){
	      sSearch="(Title like '%"+sKeywords+"%' or "+
			     " UserDomainName like '%"+sKeywords+"%' or "+
	                 "UserName like '%"+sKeywords+"%' or "+
	                 "MachineID like '%"+sKeywords+"%' or "+
	                 "Style like '%"+sKeywords+"%')";			
			}
		}else {
			sTableName="CommunityClub";
			sKeyId="ClubID";
			c=CommunityClubInfo.class;
			if(nIncludeFlag==16 && 
					sKeywords!=null && sKeywords.trim().length()>0){
	      sSearch="(Title like '%"+sKeywords+"%' or "+
	                 "Description like '%"+sKeywords+"%')";			
			}
		}

		String sUserIds=null;
		// Member restriction applies only outside keyword mode, and needs a club whose unwrapped
		// tag is non-empty, else the result is empty.
		if (nClubId > 0 && nIncludeFlag!=16) {
			CommunityClub dbClub = new CommunityClub();
			CommunityClubInfo infoClub = dbClub
					.getItem(sDomainName, nClubId);
			if (infoClub == null || infoClub.m_Tag==null|| infoClub.m_Tag.length()==0) {
				return new ArrayList();
			}

			sUserIds=getMemberIds(sDomainName, nClubId, infoClub.UserID, nIncludeFlag);
			if(sUserIds==null || sUserIds.trim().length()==0){
				return new ArrayList();
			}
		}

		sSql = "select * from " + sTableName+ " where ";
		// Options 0, 1 and 5 take items posted to this club.
		if (nOption == 0 || nOption==1 || nOption==5) {
			sSql += " PostToID=" + nClubId;
		}else if(nOption==2){
			// Option 2 takes items posted to clubs with access mode 1 and member type above 64, or
			// to any club the user has joined.
			sSql += " PostToID>0 and " + 
			"PostToID in (select ClubID from CommunityClub"
			+" where (AccessMode=1"
			                +" and MemberPolicyMemberType>64)";
			if(nUserId > 0){
				CommunityClubGroup db=new CommunityClubGroup();
				String sIds=db.getAllClubIdsByUser(sDomainName, nUserId);
				if(sIds!=null && sIds.length()>0){
					sSql+=" or ClubID in ("+sIds+")";
				}
			}
			sSql+=")";
		}else{
			sSql+=" PostToID=0";
		}
		
		if(sUserIds!=null){
			sSql+=" and UserID in ("+sUserIds+")";
		}	
		
		if(sSearch!=null){
			sSql+=" and "+sSearch;
		}
		
		// Blogs and Q&A return only top-level posts, files only usage type 1.
		if (nTableType==3
				|| nTableType==4){
			sSql+=" and ParentID<1"; //only get parent					
		}else if(nTableType==5){
			sSql+=" and UsageType=1";
		}else if(nTableType==9){
			// Type 9 replaces the query: open clubs from the club table, keeping only the search
			// clause.
			sSql="select * from " + sTableName+ " where MemberPolicyMemberType>64";
			if(sSearch!=null){
				sSql+=" and "+sSearch;
			}
		}
		
		//my club
		if(nOption==5 ||
				(nOption==3 && nUserId>0)){
			// Option 5, or 3 with a logged-in user, keeps only the user's own items.
			sSql+=" and UserID="+nUserId;	
		}

		// Access filter and paging apply to every option, including type 9.
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			sSql+=" and "+sSubCond;
		}
		
		int nStartRow = 0;
		if (nMaxPerPage > 0) {
			nStartRow = nPage * nMaxPerPage;
		}

		return getList(sDomainName, sSql, "CreateDate", "DESC",
				nStartRow, nMaxPerPage, false, c);
	}
	
	/**
	 * Reposts one item to another club by rewriting its PostToID; unknown types map to
	 * CommunityMessage. Returns true when at least one row changed.
	 */
	public boolean moveItem(String sDomainName,short nTableType,int nKeyId,int nPostToId){
		String sTableName;
		String sKeyId;
		if (nTableType==1){
			sTableName="CommunityFavorite";
			sKeyId="FavoriteID";
		}else if (nTableType==2){
			sTableName="CommunityShop";
			sKeyId="ShopID";
		}else if (nTableType==3){
			sTableName="CommunityBlog";
			sKeyId="BlogID";
		}else if (nTableType==4){
			sTableName="CommunityQA";
			sKeyId="QAID";
		}else if (nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
		}else if (nTableType==5){
			sTableName="CommunityFile";
			sKeyId="FileID";
		}else if (nTableType==16){
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
		}else if (nTableType==18){
			sTableName="CommunityTrack";
			sKeyId="TrackID";
		}else {
			sTableName="CommunityMessage";
			sKeyId="MessageID";
		}
		
		String sUpdateSql="update "+sTableName+" set PostToID="+nPostToId+
		                                                                   " where "+sKeyId+"="+nKeyId;
		return updateItem(sDomainName, sUpdateSql)>0;
	}	
		
	/**
	 * Looks up the club owner, then delegates; returns null when the club is missing or its raw
	 * Tag is empty.
	 */
	public static String getMemberIds(String sDomainName,int nClubId, short nIncludeFlag){
		CommunityClub dbClub=new CommunityClub();
		CommunityClubInfo infoClub=dbClub.getItem(sDomainName, nClubId);
		if(infoClub==null || infoClub.Tag==null ||infoClub.Tag.length()==0){
			return null;
		}
	
		return getMemberIds(sDomainName,nClubId,infoClub.UserID,nIncludeFlag);
	}
	
	/**
	 * Returns a comma-separated member ID list: flag 1 gives only the owner, flag 2 all members
	 * except the owner, any other flag all members.
	 */
	public static String getMemberIds(String sDomainName,int nClubId,int nUserId, short nIncludeFlag){
		String sUserIds=null;
		if(nIncludeFlag==1) {
			sUserIds=""+nUserId;
		}else{
			CommunityClubGroup db=new CommunityClubGroup();
			sUserIds=db.getAllIds(sDomainName, nClubId);	
			// Example: members "3,7,9" with owner 7 give "3,9"; a club whose only member is the
			// owner gives an empty string.
			if(sUserIds!=null && sUserIds.length()>0 && nIncludeFlag==2){
				String[] arId=sUserIds.split(",");
				sUserIds="";
				for(int i=0;i<arId.length;i++){
					if(!arId[i].equals(""+nUserId)){
						if(sUserIds.length()>0){
							sUserIds+=",";
						}
						sUserIds+=arId[i];
					}
				}
			}
		}
		
		return sUserIds;
	}
	
	/**
	 * Returns the comma-separated IDs of clubs owned by the user.
	 */
	public static String getClubIds(String sDomainName, int nUserId){
		CommunityClub db=new CommunityClub();
		return db.getIDs(sDomainName, "select ClubID from CommunityClub where UserID="+nUserId);
	}

}
