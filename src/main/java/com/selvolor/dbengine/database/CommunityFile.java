/*
 * Keeps file records in the CommunityFile table through the inherited DBCenter SQL helpers, and on
 * deletion also removes the file's content and its linked talk-back and poll items. A record's Url
 * decides where its content lives: a Url starting with STORAGE_BASEURL means a local file at
 * Manager.getStorageFolder()/MD5/Name, and any other Url goes through the AmazonS3 helper, which
 * is passed 8 when UsageType is 1 and 1 otherwise. Tags are written to Tag through getTags and
 * read back into m_Tag with one character trimmed from each end. The two static base URLs are
 * filled by the first constructor call, so static code must create an instance before relying on
 * them.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.util.AmazonS3;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class CommunityFile extends DBCenter {
	public final static String TABLE_NAME = "CommunityFile";
	public final static String GETID = "select max(FileID) from " + TABLE_NAME;
	
	/**
	 * A null value here marks that no instance has been built yet, and both base URLs are set
	 * together on that first construction.
	 */
	public static String STORAGE_BASEURL = null;
	public static String DOWNLOAD_BASEURL;
	public CommunityFile() {
		if (STORAGE_BASEURL == null) {
			STORAGE_BASEURL = "http://files." + Service.getDomain() + "/storage";
			DOWNLOAD_BASEURL = "http://files." + Service.getDomain() + "/prg/downloadfile";
		}
	}
	
	//Doubles backslashes and single quotes so a value can be embedded in a quoted SQL literal
	private static String escapeSql(String sValue) {
		return sValue == null ? null : sValue.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Returns -1 if the transaction cannot start or the insert fails, 0 on success when no ID is
	 * wanted, and otherwise max(FileID), read before endTransaction and also stored in
	 * theObject.FileID.
	 */
	public int addItem(String sDomainName, CommunityFileInfo theObject, boolean bReturnID) {
		int lId = -1;
		
		// ContentSize is only overwritten when byte content is attached, so a caller-supplied size
		// is kept for records without content.
		if (theObject.m_btContent != null) {
			theObject.ContentSize = theObject.m_btContent.length;
		}
		
		// The Url stored with a new record always comes from AmazonS3.getObjectUrl, with 8 and one
		// minute for UsageType 1 and 1 and 1 for any other type.
		if (theObject.UsageType == 1) {
			int nMinutes = 1;
			theObject.Url = AmazonS3.getObjectUrl(theObject.MD5, theObject.Name, 
					8, nMinutes);
		} else {
			theObject.Url = AmazonS3.getObjectUrl(theObject.MD5, theObject.Name, 
					1,
					1);
		}

		theObject.Tag = getTags(theObject.m_Tag);
		theObject.LastAccessDate = Utilities.getTodayDateTime();
		
		if (startTransaction(sDomainName, bReturnID ? TABLE_NAME : null)) {
			if (setItem(sDomainName, theObject, TABLE_NAME, null, true)) {
				if (bReturnID) {
					lId = getTotal(sDomainName, GETID);
					theObject.FileID = lId;
				} else {
					lId = 0;
				}
			}
			
			endTransaction();
		}
		
		return lId;
	}
	
	public CommunityFileInfo updateItem(String sDomainName, CommunityFileInfo theObject, boolean bReturnItem) {
		// Every update resets LastAction to 1 and CreateDate to now, so the age used by
		// checkExpiredFiles starts again after an update.
		String sCondition = "FileID=" + theObject.FileID;
		theObject.Tag = getTags(theObject.m_Tag);
		theObject.LastAction = 1;
		theObject.CreateDate = Utilities.getTodayDateTime();
		theObject.LastAccessDate = Utilities.getTodayDateTime();
		if (setItem(sDomainName, theObject, TABLE_NAME, sCondition, false) == false)	return null;
		
		// Re-reading through getItem returns the stored row with m_Tag rebuilt from Tag, rather
		// than the caller's object.
		if (bReturnItem) {
			return getItem(sDomainName, theObject.FileID);
		} else {
			return theObject;
		}
	}
	
	/**
	 * Matches rows whose KeyID holds the negated usage type, for example nUsageType 3 matches
	 * KeyID=-3, and moves them to lKeyID, returning the inherited updateItem's result.
	 */
	public int updateByUsageType(String sDomainName, int lUserID, int nUsageType, int lKeyID) {
		String sCondition =  " where UserID=" + lUserID + " and UsageType=" + nUsageType
			+ " and KeyID=-" + nUsageType;
		String sSql = "update " + TABLE_NAME + " set KeyID=" + lKeyID + sCondition;
		
		return updateItem(sDomainName, sSql);
	}
	public CommunityFileInfo getItem(String sDomainName, int lID) {
		String sSql = "select * from " + TABLE_NAME + " where FileID=" + lID + "";
		CommunityFileInfo objDesc = (CommunityFileInfo)getItem(sDomainName, sSql, new CommunityFileInfo());
		// A Tag of two characters or fewer leaves m_Tag unset.
		if (objDesc != null && objDesc.Tag != null && objDesc.Tag.length() > 2)
			objDesc.m_Tag = objDesc.Tag.substring(1, objDesc.Tag.length()-1);
		
		return objDesc;
	}
	
	/**
	 * Deletes every TableType 12 record whose CreateDate is older than the date from
	 * Utilities.getOldDate, oldest first, through the single-ID deleteItem so content and linked
	 * items go too. The return value is the number of records found, not the number actually
	 * deleted.
	 */
	public static int checkExpiredFiles(String sDomainName, int nExpiredDays) {
		String sExpiredDate = Utilities.getOldDate(nExpiredDays);
		String sSql = "select * from " + TABLE_NAME + " where TableType=12 and CreateDate<'" + sExpiredDate + "'";
		// An instance is needed here because the constructor fills STORAGE_BASEURL, which
		// deleteItem compares against.
		CommunityFile dbFile = new CommunityFile();
		List<CommunityFileInfo> arObj = dbFile.getList(sDomainName, sSql, "CreateDate", "ASC", 
				0, -1, false, CommunityFileInfo.class);
		for(int i=0; i<arObj.size(); i++){
			CommunityFileInfo objFile = arObj.get(i);
			// With a non-negative ID the remaining arguments are not used by deleteItem.
			dbFile.deleteItem(sDomainName, objFile.FileID, -1, objFile.MD5, -1);
		}
		
		return arObj.size();
	}
	
	public CommunityFileInfo getFileItem(String sDomainName, int lUserID, String sName, short nMode) {
		// The name passes through escapeSql before being placed inside the quoted literal.
		String sSql = "select * from " + TABLE_NAME + " where UserID=" + lUserID + " and Name='" + escapeSql(sName) + "' and AccessMode=" + nMode;
		CommunityFileInfo objDesc = (CommunityFileInfo)getItem(sDomainName, sSql, new CommunityFileInfo());
		if (objDesc != null && objDesc.Tag != null && objDesc.Tag.length() > 2)
			objDesc.m_Tag = objDesc.Tag.substring(1, objDesc.Tag.length()-1);
		
		return objDesc;
	}
	
	public String getJsonItem(String sDomainName, int lID, boolean bShowTag) {
		String sSql = "select * from " + TABLE_NAME + " where FileID=" + lID + "";
		CommunityFileInfo objDesc = (CommunityFileInfo)getItem(sDomainName, sSql, new CommunityFileInfo());
		// m_Tag is only filled when bShowTag is set; a missing row still goes to the serializer as
		// null.
		if (objDesc != null && bShowTag && objDesc.Tag != null && objDesc.Tag.length() > 2)
			objDesc.m_Tag = objDesc.Tag.substring(1, objDesc.Tag.length()-1);
		return JsonSerializer.serialize2(objDesc);
	}
	
	/**
	 * Picks one mode in order of precedence: a non-negative lID, else a positive lUserID, else a
	 * positive lPostToID; if none applies nothing is deleted and 0 is returned.
	 */
	public int deleteItem(String sDomainName, int lID, int lUserID, String sFoldername, int lPostToID) {
		int lRet = 0;
		String sIDs = null;
		
		if (lID >= 0) {
			// The row is read before deletion because its Url, MD5, Name and UsageType are needed
			// to remove the content afterwards.
			CommunityFileInfo objDesc = getItem(sDomainName, lID);
			
			if (objDesc != null) {
				lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where FileID=" + lID + "");
				if (lRet > 0) {
					// Content is only removed once the row delete reports at least one row, and
					// the result of File.delete is not checked.
					if (objDesc.Url.startsWith(STORAGE_BASEURL)) {						
						String sFilename =  Manager.getStorageFolder() + "/" + objDesc.MD5 + "/" + objDesc.Name;
						File theFile = new File(sFilename);
						theFile.delete();
					} else {
						AmazonS3 objAws = new AmazonS3();
						objAws.deleteObject(objDesc.MD5, objDesc.Name,
								objDesc.UsageType==1 ?
								8 : 1);
					}
					
					sIDs = Integer.toString(lID);
				}
			}
		} else if (lUserID > 0) {
			// IDs are collected before the delete since the rows are gone afterwards; this mode
			// clears the AmazonS3 objects under sFoldername for both 1 and 8, while the PostToID
			// mode removes rows only.
			sIDs = getIDs(sDomainName, "select FileID from " + TABLE_NAME + " where UserID=" + lUserID);
			lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + lUserID + "");
			if (lRet > 0) {
				AmazonS3 objAws = new AmazonS3();
				objAws.deleteObjects(sFoldername, 1);
				objAws.deleteObjects(sFoldername, 8);
			}
		} else if (lPostToID > 0) {
			sIDs = getIDs(sDomainName, "select FileID from " + TABLE_NAME + " where PostToID=" + lPostToID);
			lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PostToID=" + lPostToID + "");
		}
		
		if (lRet > 0 && sIDs != null) {
			// sIDs is comma-separated; each entry is parsed with Utilities.getInt, falling back to
			// -1.
			String arID[] = sIDs.split(",");
			CommunityTalkBack dbFeedback = new CommunityTalkBack();
			CommunityPollItem dbPollItem = new CommunityPollItem();
			for (int i=0; i<arID.length; i++) {
				// Talk-back and poll items are both deleted with type 5 and the file's ID.
				dbFeedback.deleteItem(sDomainName, (short) 5, Utilities.getInt(arID[i], -1));
				dbPollItem.deleteItem(sDomainName, (short) 5, Utilities.getInt(arID[i], -1));
			}
		}
		
		return lRet;
	}
	
	/**
	 * UsageType is always filtered, while user and key are added only when positive; returns the
	 * number of matching records, not the number deleted.
	 */
	public int removeFile(String sDomainName, int lUserID, int nUsageType, int lKeyID) {
		String sSql = "select * from " + TABLE_NAME + " where UsageType=" + nUsageType;
		if (lUserID > 0) {
			sSql += " and UserID=" + lUserID;
		}
		if (lKeyID > 0) {
			sSql += " and KeyId=" + lKeyID;
		}
		
		List <CommunityFileInfo> arObj = getList(sDomainName, sSql, false, CommunityFileInfo.class);
		if (arObj.size() > 0) {
			deleteItem(sDomainName, arObj);
		}
		
		return arObj.size();
	}
	
	public boolean deleteFileFromTag(String sDomainName, int lID) {
		CommunityFileInfo objDesc = getItem(sDomainName, lID);
		if (objDesc != null) {
			// Wraps the one record in a list so the list-based delete removes its row and content;
			// true only when that row was deleted.
			return deleteItem(sDomainName, Collections.singletonList(objDesc)) > 0;
		}
		
		return false;
	}
	
	/**
	 * Counts only rows actually deleted and removes content only for those; unlike the ID-based
	 * deleteItem it leaves talk-back and poll items in place. Every element must be a
	 * CommunityFileInfo.
	 */
	public int deleteItem(String sDomainName, List arFile) {
		int nResult = 0;
		for(int i=0; i<arFile.size(); i++) {
			CommunityFileInfo objFile = (CommunityFileInfo)arFile.get(i);
			int lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where FileID=" + objFile.FileID+ "");
			if (lRet > 0) {
				nResult ++;
				if (objFile.Url.startsWith(STORAGE_BASEURL)) {
					String sFilename =  Manager.getStorageFolder() + "/" + objFile.MD5 + "/" + objFile.Name;
					File theFile = new File(sFilename);
					theFile.delete();
				} else {
					AmazonS3 objAws = new AmazonS3();
					objAws.deleteObject(objFile.MD5, objFile.Name,
							objFile.UsageType==1 ?
									8 : 1);
				}
				
			}
		}
		
		return nResult;
	}
	
	/**
	 * Builds an optional where clause from its parts, for example lUserID 7, mode 8 and no date
	 * give "select count(FileID) from CommunityFile where UserID=7 and AccessMode=8". Access modes
	 * other than 1 and 8 add no filter.
	 */
	public int getTotal(String sDomainName, int lUserID, int nAccessMode, String sSinceDate) {
		String sSql = "select count(FileID) from " + TABLE_NAME;
		String sCondition = null;
		if (lUserID > 0) {
			sCondition = "UserID=" + lUserID;
		}
		
		if (nAccessMode == 1 ||
				nAccessMode == 8) {
			if (sCondition != null)	sCondition += " and ";
			else	sCondition = "";
			sCondition += ("AccessMode=" + nAccessMode);
		}
		
		if (sSinceDate != null) {
			if (sCondition != null)	sCondition += " and ";
			else	sCondition = "";
			sCondition += (" CreateDate>='" + sSinceDate + "'");
		}
		
		if (sCondition != null)	sSql += (" where " + sCondition);
		return getTotal(sDomainName, sSql);
	}
	
	/**
	 * Returns up to nWorstRows records from row 0, largest ContentSize first, optionally limited
	 * to one user and a start date.
	 */
	public List getTopSizeFiles(String sDomainName, int lUserID,
			int nWorstRows, String sSinceDate) {
		String sSql = "select * from " + TABLE_NAME;
		String sCondition = null;
		if (lUserID > 0) {
			sCondition = "UserID="+lUserID;
		}
		
		if (sSinceDate != null) {
			if (sCondition != null)	sCondition += " and ";
			else sCondition = "";
			sCondition += ("CreateDate>='" + sSinceDate + "'");
		}
		
		if (sCondition != null) sSql += (" where " + sCondition);
		return getList(sDomainName, sSql, "ContentSize", "DESC", 0, nWorstRows,
				false, CommunityFileInfo.class);
	}
	
	/**
	 * Only UsageType 1 records are listed; a positive lUserID selects one user, 0 selects the
	 * premium users from CommunityUser (no user filter if there are none), and a negative value
	 * applies no user filter.
	 */
	public List getList(String sDomainName, int lUserID, int nPageNum, int nRowsPerPage, int nAccessMode, boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where UsageType=1";
		String sCondition = "";
		if (lUserID > 0) {
			sCondition = "UserID=" + lUserID;
		} else if (lUserID == 0) {
			CommunityUser dbUser = new CommunityUser();
			String sUserIDs = dbUser.getPremiumUserIds(sDomainName);
			if (sUserIDs != null && sUserIDs.length() > 0) {
				sCondition = "UserID in (" + sUserIDs + ")";
			}
		}
		
		// An empty string from getAccessModeQuery means no access-mode condition is added.
		String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		
		if (sSubCond.length() > 0)
			sCondition += (sCondition.length() > 0 ? " and " : "") + sSubCond;
		
		if (sCondition.length() > 0) {
			sSql += " and " + sCondition;
		}
		
		//nPageNum==-1000 returns all files, including posted ones
		if(nPageNum==-1000){
			nPageNum = 0;
		}else{
			sSql += " and PostToID=0";	//Ignore club files
		}
		
		int lStartRow = 0;
		// Start row is page times page size, for example page 2 with 20 rows starts at 40; a page
		// size of zero or less starts at 0.
		if (nRowsPerPage > 0) {
			lStartRow = nPageNum * nRowsPerPage;
		}
		
		List arObj = getList(sDomainName, sSql, "CreateDate", "DESC", lStartRow, nRowsPerPage, 
				false, CommunityFileInfo.class);
		
		if (bIncludeTag) {
			for (int i=0; i<arObj.size(); i++) {
				CommunityFileInfo objDesc = (CommunityFileInfo)arObj.get(i);
				if (objDesc.Tag != null && objDesc.Tag.length() > 2)
					objDesc.m_Tag = objDesc.Tag.substring(1, objDesc.Tag.length()-1);
			}
		}
		
		return arObj;
	}
	
	/**
	 * Lists only records posted somewhere (PostToID above 0), narrowed to one club when lClubID is
	 * positive, newest first.
	 */
	public List getListByClubs(String sDomainName, int lUserID, int lClubID, int nPageNum, 
			int nRowsPerPage, int nAccessMode, boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where PostToID>0";
		
		if (lUserID > 0) {
			sSql += " and UserID=" + lUserID;
		}
		
		if (lClubID > 0) {
			sSql += " and PostToID=" + lClubID;
		}
		
		String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		
		if (sSubCond.length() > 0)
			sSql += " and " + sSubCond;
		
		int lStartRow = 0;
		if (nRowsPerPage > 0) {
			lStartRow = nPageNum * nRowsPerPage;
		}
		
		List  arObj = getList(sDomainName, sSql, "CreateDate", "DESC", lStartRow, nRowsPerPage, 
				false, CommunityFileInfo.class);
		
		if (bIncludeTag) {
			for (int i=0; i<arObj.size(); i++) {
				CommunityFileInfo objDesc = (CommunityFileInfo)arObj.get(i);
				if (objDesc.Tag != null && objDesc.Tag.length() > 2)
					objDesc.m_Tag = objDesc.Tag.substring(1, objDesc.Tag.length()-1);
			}
		}
		
		return arObj;
	}
	
	/**
	 * Looks a file up by MD5, Name and AccessMode; a local file gets a download URL from the path
	 * after STORAGE_BASEURL and its slash, so STORAGE_BASEURL+"/abc/x.txt" becomes
	 * DOWNLOAD_BASEURL+"?filename=abc/x.txt".
	 */
	public String getObjectUrl(String sDomainName, String sMD5, String sName, int nAccessMode, int nMinutes) {
		String sSql = "select * from " + TABLE_NAME + " where MD5='" + escapeSql(sMD5) + "'" +
		" and Name='" + escapeSql(sName) + "' and AccessMode=" + nAccessMode;
		CommunityFileInfo objDesc = (CommunityFileInfo)getItem(sDomainName, sSql, new CommunityFileInfo());
		if (objDesc != null) {
			if (objDesc.Url.startsWith(STORAGE_BASEURL))
				return DOWNLOAD_BASEURL+"?filename="+objDesc.Url.substring(STORAGE_BASEURL.length()+1);
			else
				return AmazonS3.getObjectUrl(sMD5, sName, 
						objDesc.UsageType==1 ?
								8 : 1, nMinutes);
		}
		
		return null;
	}
	
	/**
	 * Passes 8 for UsageType 1 and 1 for every other type, as elsewhere in this class.
	 */
	public String getS3FileUrl(String sMD5, String sName, int nUsageType, int nMinutes) {
		return AmazonS3.getObjectUrl(sMD5, sName, nUsageType == 1 ?
				8 : 1, nMinutes);
	}
	
	/**
	 * Returns null when no record has this ID; the AmazonS3 URL is built even for records whose
	 * Url is local.
	 */
	public String getS3FileUrl(String sDomainName, int lFileID, int nMinutes) {
		CommunityFileInfo objFile = getItem(sDomainName, lFileID);
		if (objFile != null) {
			return getS3FileUrl(objFile.MD5, objFile.Name, objFile.UsageType, nMinutes);
		}
		
		return null;
	}
	
    /**
     * Runs the expiry sweep with a 10-day limit against a fixed domain.
     */
    public static void main( String[] args ) {
    	System.out.println("Begin to test...");
    	checkExpiredFiles("www.community-site.example", 10);
        System.out.println("End of test...");
    }
}
