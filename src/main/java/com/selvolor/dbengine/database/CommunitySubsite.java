package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunitySubsiteInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

/**
 * Data access for the CommunitySubsite table, keyed by SiteID.
 */
public class CommunitySubsite extends DBCenter {
    /**
     * Table Name
     */
    public static final String TABLE_NAME = "CommunitySubsite";

    /**
     * Get max ID
     */
    public static final String GETID = "select max(SiteID) from " + TABLE_NAME;

    /**
     * Default constructor
     */
    public CommunitySubsite() {
    }

    /**
     * Add an item to the database table.
     * @param info - CommunitySubsiteInfo object.
     * @param bReturn - true: look up the new SiteID.
     * @return new SiteID, 0 if not looked up, -1 on failure
     */
    public int addItem(String sDomainName, CommunitySubsiteInfo info, boolean bReturn) {
        // Returns -1 when the transaction or insert fails, 0 when it succeeds but no id was asked
        // for, and otherwise max(SiteID).
        int nSiteId = -1;
        // The table name is passed only when the new id will be looked up.
        if (startTransaction(sDomainName, bReturn? TABLE_NAME: null)) {
            // A null condition means this is always an insert.
            if (setItem(sDomainName, info, TABLE_NAME, null, true)) {
                if (bReturn)
                    nSiteId = getTotal(sDomainName, GETID);
                else
                    nSiteId = 0;
                // info.SiteID is set even when the value is 0 because no id was looked up.
                info.SiteID = nSiteId;
            }
            endTransaction();
        }
        return nSiteId;
    }

    /**
     * Update an item in the database table.
     * @param info - CommunitySubsiteInfo object.
     * @return CommunitySubsiteInfo
     */
    public CommunitySubsiteInfo updateItem(String sDomainName, CommunitySubsiteInfo info, boolean bReturn) {
        String sCondition = "SiteID=" + info.SiteID;
        // Every update overwrites CreateDate with the current date and time.
        info.CreateDate = Utilities.getTodayDateTime();
        // Updates run without a transaction and return null on failure.
        if (!setItem(sDomainName, info, TABLE_NAME, sCondition, false))
            return null;
        if (bReturn)
            return getItem(sDomainName, info.SiteID);
        return info;
    }

    /**
     * Get CommunitySubsiteInfo object by SiteID.
     * @param nID - SiteID.
     * @return CommunitySubsiteInfo object.
     */
    public CommunitySubsiteInfo getItem(String sDomainName, int nID) {
        String sSql = "select * from " + TABLE_NAME + " where SiteID=" + nID;
        return (CommunitySubsiteInfo)getItem(sDomainName, sSql, new CommunitySubsiteInfo());
    }

    /**
     * Delete a CommunitySubsite item
     * @param nId - CommunitySubsite table ID value to be deleted.
     * @return number of effected.
     */
    public int deleteItem(String sDomainName, int nId) {
        return deleteItem(sDomainName, "delete from " + TABLE_NAME + " where SiteID=" + nId);
    }

    /**
     * Get CommunitySubsite items count.
     */
    public int getTotal(String sDomainName) {
        String sSql = "select count(*) from " + TABLE_NAME;
        return getTotal(sDomainName, sSql);
    }

    /**
     * Get CommunitySubsite list
     */
    public List getList(String sDomainName) {
        String sSql = "select * from " + TABLE_NAME;
        // No ordering or paging is applied, so all rows are returned.
        return getList(sDomainName, sSql, false, CommunitySubsiteInfo.class);
    }

}
