/*
 * Manages community pages: inserting with tag preparation and an RSSXml fallback to update,
 * reading pages or JSON, counting, paged listing and cascading deletes. Writes build Tag from
 * m_Tag through getTags, and readers rebuild m_Tag by trimming Tag's first and last characters.
 * Deleting pages re-parents pages whose ReferenceID pointed at them. It also clears related
 * events, counts, talkbacks and poll items filed under table type 7. Pages with PostToID above
 * zero belong to clubs and are listed by getListByClubs.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityTestCategoryInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityPage extends DBCenter {
	public static final String TABLE_NAME = "CommunityPage";
	public static final String GETID = "select max(PageID) from CommunityPage";

	
	/**
	 * Returns the new PageID, read back as the table maximum, when bReturn is set. It returns 0
	 * for a plain insert, the existing PageID when an RSSXml match is found and updated, or -1
	 * otherwise.
	 */
	public int addItem(String sDomainName, CommunityPageInfo info, boolean bReturn) {
		int nPageId = -1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {
			info.Tag = getTags(info.m_Tag);
			String sCondition = null;
			if(info.RSSXml != null) {
				sCondition = "UserID=" + info.UserID + " and RSSXml='" + escapeLiteral(info.RSSXml) + "'";
			}
			if(setItem(sDomainName, info, TABLE_NAME, sCondition, true)) {
				if(bReturn) {
					nPageId = getTotal(sDomainName, GETID);
				} else {
					nPageId = 0;
				}
			}
			endTransaction();
			// When the insert failed on a duplicate, the existing page is looked up and updated.
			if(nPageId == -1 && sCondition != null) {
				// This lookup runs after endTransaction, and the update it triggers also rebuilds
				// Tag and resets LastAction and CreateDate.
				nPageId = getID(sDomainName, "select PageID from " + TABLE_NAME + 
						    " where " + sCondition); 
				if(nPageId > 0) {				
					info.PageID = nPageId;
					updateItem(sDomainName, info, false);
				}
			}	
		}
						
		return nPageId;
	}
	
	/**
	 * Every update sets LastAction to 1 and CreateDate to now, so lists sorted by CreateDate DESC
	 * bring recently updated pages first. A failed setItem returns null.
	 */
	public CommunityPageInfo updateItem(String sDomainName, CommunityPageInfo info, boolean bReturn) {
		String sCondition = "PageID=" + info.PageID;
		
		info.Tag = getTags(info.m_Tag);

		info.LastAction = 1;
		info.CreateDate = Utilities.getTodayDateTime();
		
		if(!setItem(sDomainName, info, TABLE_NAME, sCondition, false)) return null;
		if(bReturn) {
			return getItem(sDomainName, info.PageID);
		} else {
			return info;
		}
	}
		
	
	public CommunityPageInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where PageID=" + nID;
		
		CommunityPageInfo info = (CommunityPageInfo)getItem(sDomainName, sSql, new CommunityPageInfo());

		if(info != null && info.Tag != null && info.Tag.length() > 2) {
			// Tag carries one extra character on each side, so a 5-character Tag yields its middle
			// 3; the length check skips null and near-empty tags.
			info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		}
	
		return 	info;		
	}
	
	public String getJsonItem(String sDomainName, int nID,
							  boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where PageID=" + nID;
		
		CommunityPageInfo info = (CommunityPageInfo)getItem(sDomainName, sSql, 
															new CommunityPageInfo());
		
		if(info != null && bIncludeTag && info.Tag != null && info.Tag.length() > 2) {
			info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		}

		// m_Tag is filled only when bIncludeTag is set, and a missing row passes null to
		// serialize2.
		return JsonSerializer.serialize2(info); 
	}
		
	/**
	 * A non-negative nId deletes one page. Otherwise nUserId above zero deletes all that user's
	 * pages, and nClubId is consulted only when that user had none to delete. Returns the deleted
	 * row count.
	 */
	public int deleteItem(String sDomainName, int nId, int nUserId, int nClubId) {
		int nRet = 0;
		if(nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PageID=" + nId);
			if(nRet > 0) {
				updateReferenceId(sDomainName, nId);
				CommunityActionEvent dbAction = new CommunityActionEvent();
				dbAction.deleteItemByTableType(sDomainName, (short)7, nId);
			}
		} else if(nUserId > 0 ) {
			// IDs are collected before the delete, since the rows are gone afterwards; they drive
			// the re-parenting and the cleanup loop below.
			String sIds = getIDs(sDomainName, "select PageID from " + TABLE_NAME 
					+ " where UserID=" + nUserId);				
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + nUserId);
			if(nRet > 0) {
				String arId[] = sIds.split(",");
				for(int i =0; i < arId.length; ++i) {
					updateReferenceId(sDomainName, Integer.parseInt(arId[i]));
				}
			} else if(nClubId > 0) {
				sIds = getIDs(sDomainName, "select PageID from " + TABLE_NAME	+ " where PostToID=" + nClubId);			
				nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PostToID=" + nClubId);
			}
			
			if(nRet > 0 && sIds.length() > 0) {
				CommunityActionCount db = new CommunityActionCount();
				String arId[] = sIds.split(",");
				CommunityTalkBack dbTalk = new CommunityTalkBack();
				CommunityPollItem dbPollItem = new CommunityPollItem();
				
				for(int i =0; i < arId.length; ++i) {
					// An id that fails to parse becomes -1.
					db.deleteCount(sDomainName, (short)7, Utilities.getInt(arId[i], -1));
					dbTalk.deleteItem(sDomainName, (short)7, Utilities.getInt(arId[i], -1));
					dbPollItem.deleteItem(sDomainName, (short)7, Utilities.getInt(arId[i], -1));
				}
			}
		}
		return nRet;
	}
	
	public int getTotal(String sDomainName, int nUserId, short nAccessMode, String sSinceDate) {
		// Counts only root pages (ParentID below 1); a user or access mode of zero or less, or a
		// null date, drops that filter.
		String sSql = "select count(*) from " + TABLE_NAME + " where ParentID<1";
		if(nUserId > 0) {
			sSql += " and UserID=" + nUserId;
		}
		
		if(nAccessMode > 0) {
			sSql += " and AccessMode=" + nAccessMode;		
		}

		if(sSinceDate != null) {
			sSql += " and CreateDate>='" + escapeLiteral(sSinceDate) + "'";		
		}
		
		return getTotal(sDomainName, sSql); 	
	}	
	
	public int getTotal(String sDomainName, int  nUserId, String sSinceDate) {
		// Counts every page regardless of ParentID; e.g. user 5 with a date gives where UserID=5
		// and CreateDate>=....
		String sSql = "select count(PageID) from " + TABLE_NAME ;
		if(nUserId > 0) {
			sSql += " where UserID=" + nUserId;
			
			if(sSinceDate != null) {
				sSql += " and CreateDate>='" + escapeLiteral(sSinceDate) + "'";								
			}
		} else if(sSinceDate != null) {
			sSql += " where CreateDate>='" + escapeLiteral(sSinceDate) + "'";			
		}
		
	    return getTotal(sDomainName, sSql);
	}
	
	// bFriends: only the friends' pages of the last week are retrieved
	// nPage == -1000 when no page is specified
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, 
						int nPageType, String sCategory, short nAccessMode, boolean bIncludeTag,
						boolean bFriends) {
		String sSql = "select * from " + TABLE_NAME;
		if(nUserId > 0) {		
			// Friend mode returns null when the user has no friends; otherwise it returns a list,
			// possibly empty, so callers need both checks.
			if(bFriends) {
				CommunityUser db = new CommunityUser();
				String sFriendIds = db.getFriendIds(sDomainName, nUserId);	
				if(sFriendIds.length() == 0) {
					return null;
				} else {
					sSql += " where UserID in (" + sFriendIds + ")";
					// Keeps the first ten characters of the date seven days back and appends
					// 00:00:01, making the cutoff the start of that day.
					String sWeekBeforeDate = Utilities.getOldDate(7).substring(0, 10) + " 00:00:01";	
					sSql += " and CreateDate>='" + sWeekBeforeDate + "'";
				}				
			} else {
				sSql += " where UserID=" + nUserId;
							
			}
		} else if(nUserId == 0) {// retrieve all public pages by only showing premium users
			sSql += " where ReferenceID<=0";
			CommunityUser db = new CommunityUser();
			String sPremiumIds = db.getPremiumUserIds(sDomainName);
			// With no premium users found, the premium filter is dropped and every public root
			// page qualifies.
			if(sPremiumIds != null && sPremiumIds.length() > 0) {
				sSql += " and UserID in (" + sPremiumIds + ")";
			}
		} else {
			sSql += " where ReferenceID<=0"; //To make sure not include Original children record.
		}
		
		if(sCategory != null) {
			sSql += " and Category='" + escapeLiteral(sCategory) + "'";
		}
		
		String sSubCond = Utilities.getAccessModeQuery2("AccessMode", nAccessMode);
		if(sSubCond.length() > 0) {
			sSql += " and " + sSubCond;	
		}
		
		if(nPageType > 0) {		
			sSql += " and PageType=" + nPageType;
		}
		
		// The -1000 marker starts at row 0 without the PostToID filter; a real page number keeps
		// only pages not posted to a club.
		if(nPage == -1000) { //no page specified
			nPage = 0;
		} else {	
			sSql += " and PostToID=0";
		}
		
		int nStartRow = 0;
		// E.g. page 2 at 20 per page starts at row 40; nMaxPerPage of zero or less keeps row 0.
		if(nMaxPerPage > 0) {
			// startRow starts from 0
			nStartRow = nPage * nMaxPerPage;
		}		
		
		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, 
										false, CommunityPageInfo.class);
		if(bIncludeTag) {
			for(int i=0; i < ltInfo.size(); ++i) {
				CommunityPageInfo info = (CommunityPageInfo)ltInfo.get(i);
				if(info.Tag != null && info.Tag.length() > 2) {
					info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
				}
			}
		}
		return ltInfo;
	}
	
	private boolean updateReferenceId(String sDomainName, int nId) {
		// Picks one page that referenced nId, makes it a root by setting its ReferenceID to 0,
		// then points the remaining references at it. E.g. deleting 10 with children 11 and 12 can
		// leave 11 as root and 12 referring to 11. Returns false when nothing referenced nId or
		// the first update changed no row.
		int nPageId = getID(sDomainName, "select PageID from " + TABLE_NAME + 
								" where ReferenceID=" + nId + " limit 0,1");
		if(nPageId > 0) {
			String sUpdateSql = "update " + TABLE_NAME + 
						" set ReferenceID=0 where PageID=" + nPageId;		
			if(updateItem(sDomainName, sUpdateSql) > 0) {
				sUpdateSql = "update " + TABLE_NAME + 
				" set ReferenceID="+ nPageId+ " where ReferenceID=" + nId;
				updateItem(sDomainName, sUpdateSql);
				return true;
			}
		}
		
		return false;
	}
	
	public int addTestItem(String sDomainName, CommunityTestCategoryInfo info) {
	
		int nPageId = -1;
		if(startTransaction(sDomainName, null)) {
			// Writes into the TestCategory table rather than CommunityPage.
			if(setItem(sDomainName, info, "TestCategory", null, true)) {
			}
			endTransaction();
			
		}
						
		return nPageId;

	}
		
	
	public void getTestItem(String sDomainName, int nID) {
		String sSql = "select * from TestCategory";
		CommunitySite dc = new CommunitySite();
		List ltInfo = dc.getList(sDomainName, sSql, false, CommunityTestCategoryInfo.class);
		for(int i=0; i<ltInfo.size(); i++) {
			CommunityTestCategoryInfo info = (CommunityTestCategoryInfo)ltInfo.get(i);
			Utilities.dumpObject(info);
		}
	}
	
	public List getListByClubs(String sDomainName, int nUserId, int nClubId, int nPage, 
										int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {

		// Lists club pages only, and uses getAccessModeQuery where getList uses
		// getAccessModeQuery2.
		String sSql = "select * from " + TABLE_NAME + " where PostToID>0";				
		if(nUserId > 0) {	
			sSql += " and UserID=" + nUserId;
		}
		
		if(nClubId > 0) {
			sSql += " and PostToID=" + nClubId;
		}
		
		String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length() > 0) {
			sSql += " and " + sSubCond;	
		}
		
		int nStartRow = 0;
		if(nMaxPerPage > 0) {
			// startRow starts from 0
			nStartRow = nPage * nMaxPerPage;
		}		

		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, 
									 false, CommunityPageInfo.class);
	}

	private static String escapeLiteral(String sValue) {
		if(sValue == null) return null;
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String arg[]) {
		CommunityPage page = new CommunityPage();

		CommunityTestCategoryInfo info = CommunityTestCategoryInfo.getInstance(true);
		info.TestCategoryID = 118;
		info.TestCategoryName = "??20?????? ???????????(??)";
		page.addTestItem("www.portal.example", info);
	}
}
