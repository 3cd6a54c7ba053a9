/*
 * Maps objects' public fields to SQL text and back for a named database domain, on top of the
 * connection handling it inherits. Write paths reflect over public fields, skipping names that
 * start with m_, to build insert, update or condition clauses, and pass string values through
 * encodeData. Read paths open a table with openSafeTable, copy columns into same-named fields with
 * fillObjectInfo and decodeData, then close the table and release the connection. getList keeps
 * fetched lists in m_hmCache, keyed by the final SQL string, once that map exists. Failures are
 * stored in m_sLastError and m_nLastErrorNo and dumped together with the SQL.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.util.Encrypt;
import com.selvolor.dbengine.util.Errors;
import com.selvolor.dbengine.util.Utilities;
import com.util.database.DBClient;
import com.util.database.engine.DBTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBCenter extends DBConnection {
	public static final String ENCRPTCARDNO_KEY = "CARDNO_KEY_PLACEHOLDER";
	public static final String ENCRPTPASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";
	public static final String ENCRPTCARDNO_FLAG = "!-"; //encrypted flag

	/**
	 * Key in m_hmCache under which getList stores its inner map from SQL text to result list.
	 */
	public static final String KEY_GETLISTMAP = "getlistmap";

	/**
	 * Only getList reads or fills this map, and nothing here creates it, so caching stays off
	 * while it is null.
	 */
	private Map<String, Object> m_hmCache;

	/**
	 * Trims each comma-separated tag, drops blanks and wraps the result in commas, e.g. " a, ,b"
	 * gives ",a,b,"; null or blank input gives null, while input of only commas gives ",".
	 */
	public static String getTags(String sTag) {
		if(sTag==null || sTag.trim().length()==0) return null;

		String[] arTag = sTag.split(",");
		String sNewTag = ",";
		for(int i=0; i<arTag.length; i++) {
			if(arTag[i]!=null && arTag[i].trim().length()>0) {
				sNewTag += arTag[i].trim() + ",";
			}
		}
		return sNewTag;
	}

	/**
	 * add/modify item
	 * @param sDomainName
	 * @param obj
	 * @param sTablename
	 * @param sCondition "id=28", can be null
	 * @param bAdd
	 * @return
	 */
	public boolean setItem(String sDomainName, Object obj, String sTablename, String sCondition, boolean bAdd) {
		// Checks the condition first, so an add fails when a matching row exists and an edit fails
		// when none does; the connection is released on each early return.
		DBClient dbc = getDbConnection(sDomainName);
		if(dbc==null) return false;

		if(sCondition != null) {
			if(dbc.findAnyRecord("select * from "+sTablename+" where " + sCondition)) { //a record matching the condition exists
				if(bAdd) {
					m_sLastError = "The item is existed. ";
					m_nLastErrorNo = Errors.ERROR_ITEMEXISTED;
					finishConnection(dbc);
					return false;
				}
			} else {
				if(!bAdd) {
					m_sLastError = "The item is not existed. ";
					m_nLastErrorNo = Errors.ERROR_ITEMNOTEXISTED;
					finishConnection(dbc);
					return false;
				}
			}
		}
		// Stamps the current date-time into a public field named CreateDate on add or ModifyDate
		// on edit, matched without case, before the SQL is built so the stamp is written too.
		String sDateField;
		if(bAdd) sDateField = "CreateDate";
		else sDateField = "ModifyDate";

		Field[] publicFields = obj.getClass().getFields();
		for(int i=0; i<publicFields.length; i++) {
			if(sDateField.equalsIgnoreCase(publicFields[i].getName())) {
				try {publicFields[i].set(obj, Utilities.getTodayDateTime());}
				catch(IllegalAccessException e) {e.printStackTrace();}
				break;
			}
		}

		int nRet; String sUpdateSql;
		if(bAdd) {
			sUpdateSql = buildInsertSql(sTablename, obj);
		} else {
			// The key name is the text before the first '=' in the condition, so with "id=28" the
			// id field is left out of the SET list.
			String sKeyName = null;
			if(sCondition != null) {
				int nIndex = sCondition.indexOf('=');
				if(nIndex != -1) sKeyName = sCondition.substring(0, nIndex).trim();
			}
			String sUpdateSets = buildUpdateSql(sTablename, obj, sKeyName);
			// A null from buildUpdateSql means no field had a value, so nothing is sent and the
			// call counts as success.
			if(sUpdateSets == null) {
				finishConnection(dbc);
				return true;
			}
			sUpdateSql = sUpdateSets;
			if(sCondition != null) {
				sUpdateSql += " where " + sCondition;
			}
		}
		nRet = dbc.doUpdateAction(sUpdateSql);

		finishConnection(dbc);
		// Fewer than one affected row is a failure unless the driver message mentions "Data
		// truncated"; in that case the message is only logged, the error state is cleared and true
		// is returned.
		if(nRet<1) {
			m_sLastError = dbc.getLastError();
			if(m_sLastError.indexOf("Data truncated")==-1) {
				dumpDetail(sDomainName, sUpdateSql, m_sLastError);
				return false;
			} else {
				Service.writeToLogFile(8194, null, m_sLastError);
				m_sLastError = null;
				m_nLastErrorNo = 0;
			}
		}
		return true;
	}

	public int updateItem(String sDomainName, String sUpdateSql) {
		return doSafeAction(sDomainName, sUpdateSql);
	}

	/**
	 * Returns the first column of the first row, or null when there is no connection or the table
	 * cannot be opened.
	 */
	public String getOneFieldValue(String sDomainName, String sSql) {
		String sValue=null;
		DBClient dbc = getDbConnection(sDomainName);
		if(dbc!=null) {
			DBTable table = dbc.openTable(sSql);
			if(table!=null) {
				sValue = table.getFieldData(0);
				table.closeTable();
			} else{
				m_sLastError = dbc.getLastError();
				dumpDetail(sDomainName, sSql, m_sLastError);
			}
			finishConnection(dbc);
		}
		return sValue;
	}

	/**
	 * Unlike setItem, this neither checks for an existing row nor stamps dates, and the update
	 * passes no key name, so every field that has a value is set.
	 */
	public boolean insertItem(String sDomainName, Object obj, String sTablename, String sCondition, boolean bAdd) {
		String sUpdateSql;
		if(bAdd) {
			sUpdateSql = buildInsertSql(sTablename, obj);
		} else {
			sUpdateSql = buildUpdateSql(sTablename, obj, null) + " where " + sCondition;
		}
		return doSafeAction(sDomainName, sUpdateSql)>0;
	}

	/**
	 * Fills obj from the first row and returns it, or returns null when no connection or table
	 * could be had.
	 */
	public Object getItem(String sDomainName, String sSql, Object obj) {
		boolean bRet = false;

		DBSafe dbSafe;

		dbSafe = openSafeTable(sDomainName, sSql);
		if(dbSafe!=null) {
			DBTable table = (DBTable)dbSafe.m_Object;
			if(table!=null) {
				bRet = fillObjectInfo(table, obj);
				table.closeTable();
			} else {
				m_sLastError = dbSafe.m_dbc.getLastError();
				dumpDetail(sDomainName, sSql, m_sLastError);
			}
			finishConnection(dbSafe.m_dbc);
		}
		if(bRet) return obj;
		return null;
	}

	public boolean getItem(String sDomainName, String sSql, Object[] objArray) {
		boolean bRet = false;
		DBSafe dbSafe;

		dbSafe = openSafeTable(sDomainName, sSql);
		if(dbSafe!=null) {
			DBTable table = (DBTable)dbSafe.m_Object;
			if(table!=null) {
				// Every object is filled from the same current row, since the table is never
				// advanced; the returned flag comes from the last fill.
				for(int i=0; i<objArray.length; i++) {
					bRet = fillObjectInfo(table, objArray[i]);
				}
				table.closeTable();
			} else {
				m_sLastError = dbSafe.m_dbc.getLastError();
				dumpDetail(sDomainName, sSql, m_sLastError);
			}
			finishConnection(dbSafe.m_dbc);
		}
		return bRet;
	}

	public int deleteItem(String sDomainName, String sDeleteSql) {
		return doSafeAction(sDomainName, sDeleteSql);
	}

	public List getList(String sDomainName, String sSql,
			String sSortField, String sAsc, int nStartRow, int nRowsPerPage, boolean bUseCache, Class c) {
		// Sort order is added only when the query has no lowercase "order by" yet. With nStartRow
		// 20 and nRowsPerPage 10 the tail becomes " limit 20,10"; a page size of zero or less adds
		// no limit.
		if(sSortField!=null && sSql.indexOf("order by")==-1) {
			sSql += " order by " + sSortField;
			if("DESC".equalsIgnoreCase(sAsc)) sSql += " desc";
			else sSql += " asc";
		}
		if(nStartRow<0) nStartRow = 0;
		if(nRowsPerPage>0) {
			sSql += " limit " + nStartRow;
			if(nRowsPerPage>0) sSql += "," + nRowsPerPage;
			else sSql += ",18446744073709551615"; //2^64-1
		}
		return getList(sDomainName, sSql, bUseCache, c);
	}

	public List getListByRange(String sDomainName, String sSql,
			String sSortField, String sAsc, int nStartRow, int nEndRow, Class c) {
		// Unlike getList, the order clause is added even if the query has one, and the count is
		// nEndRow minus nStartRow, so start 10 and end 30 give " limit 10,20"; a negative start
		// adds no limit.
		if(sSortField!=null) {
			sSql += " order by " + sSortField;
			if("DESC".equalsIgnoreCase(sAsc)) sSql += " desc";
			else sSql += " asc";
		}
		if(nStartRow>-1) {
			sSql += " limit " + nStartRow;
			if(nEndRow>0) sSql += "," + (nEndRow-nStartRow);
			else sSql += ",18446744073709551615"; //2^64-1
		}
		return getList(sDomainName, sSql, true, c);
	}

	public List getList(String sDomainName, String sSql, boolean bUseCache, Class c) {
		// A cached list is returned as the same instance, so a caller that changes it changes the
		// cache.
		if(m_hmCache!=null && bUseCache==true) {
			Map mapList = (Map)m_hmCache.get(KEY_GETLISTMAP);
			if(mapList!=null) {
				List ltCached = (List)mapList.get(sSql);
				if(ltCached!=null) return ltCached;
			}
		}

		List lt = new ArrayList();
		DBSafe dbSafe;
		DBClient dbc;
		boolean bLoop;
		dbSafe = openSafeTable(sDomainName, sSql);
		if(dbSafe!=null) {
			dbc = dbSafe.m_dbc;
			DBTable table = (DBTable)dbSafe.m_Object;
			if(table!=null) {
				bLoop = true;
				// The current row is read before next is called, so the opened table is taken to
				// be on its first row; a row whose object cannot be created is skipped after its
				// stack trace prints.
				while(bLoop){
					try {
						Object obj = c.newInstance();
						fillObjectInfo(table, obj);
						lt.add(obj);
					} catch (Exception e) {e.printStackTrace();}
					bLoop = table.next();
				}
				table.closeTable();
				// Results are stored under the exact SQL string even when bUseCache is false, so a
				// later cached call with identical text gets this list.
				if(m_hmCache!=null) {
					Map mapList = (Map)m_hmCache.get(KEY_GETLISTMAP);
					if(mapList==null) {
						mapList = new HashMap();
						m_hmCache.put(KEY_GETLISTMAP, mapList);
					}
					mapList.put(sSql, lt);
				}
			} else {
				m_sLastError = dbc.getLastError();
				// An error starting with "No any record" is the empty-result case and is not
				// dumped; an empty list is returned.
				if(m_sLastError!=null && !m_sLastError.startsWith("No any record")) {
					dumpDetail(sDomainName, sSql, m_sLastError);
				}
			}
			finishConnection(dbc);
		}
		return lt;
	}

	public int getID(String sDomainName, String sSql) {
		return doSafeTotal(sDomainName, sSql);
	}

	public String getIDs(String sDomainName, String sSql) {
		return getIDs(sDomainName, sSql, true);
	}

	/**
	 * Joins the first column of every row with commas, quoting each value when bInt is false, e.g.
	 * rows 3 and 7 give "3,7" or "'3','7'"; if nothing is read, an empty string is returned.
	 */
	public String getIDs(String sDomainName, String sSql, boolean bInt) {
		StringBuffer sbIds = new StringBuffer("");
		DBSafe dbSafe;
		DBClient dbc;
		boolean bLoop;
		dbSafe = openSafeTable(sDomainName, sSql);
		if(dbSafe!=null) {
			dbc = dbSafe.m_dbc;
			DBTable table = (DBTable)dbSafe.m_Object;
			if(table!=null) {
				bLoop = true;
				while(bLoop){
					try {
						if(sbIds.length()>0) sbIds.append(',');
						if(!bInt) sbIds.append("'");
						sbIds.append(table.getFieldData(0));
						if(!bInt) sbIds.append("'");
					} catch (Exception e) {}
					bLoop = table.next();
				}
				table.closeTable();
			} else {
				m_sLastError = dbc.getLastError();
				if(m_sLastError!=null && !m_sLastError.startsWith("No any record")) {
					dumpDetail(sDomainName, sSql, m_sLastError);
				}
			}
			finishConnection(dbc);
		}
		return sbIds.toString();
	}

	public int getTotal(String sDomainName, String sTablename, String sCondition) {
		String sSql = "SELECT COUNT(*) FROM "+sTablename;
		// The condition is pasted as given after WHERE; null counts every row of the table.
		if(sCondition!=null) sSql += " WHERE " + sCondition;
		return getTotal(sDomainName, sSql);
	}

	public int getTotal(String sDomainName, String sSql) {
		return doSafeTotal(sDomainName, sSql);
	}

	public long getTotalLong(String sDomainName, String sSql) {
		return doSafeTotalLong(sDomainName, sSql);
	}

	public String getSql(String sTablename, Object objInfo) {
		String sSql = "select * from " + sTablename;
		// The WHERE clause is an and-joined equality on every non-blank public field of objInfo.
		if(objInfo!=null) sSql += " where " + buildConditionSql(objInfo);
		return sSql;
	}

	public List getFieldList(Class c) {
		List ltArray = new ArrayList();
		try {
			// The class is instantiated only to read its public field names; any failure, such as
			// no public no-argument constructor, yields an empty list.
			Object obj = c.newInstance();
			Field[] publicFields = obj.getClass().getFields();
			for(int i=0; i<publicFields.length; i++) {
				ltArray.add(publicFields[i].getName());
			}
		} catch (Exception e) {}
		return ltArray;
	}



	/**
	 * Not null fields
	 * @param sTableName
	 * @param obj
	 * @return
	 */
	public String buildInsertSql(String sTableName, Object obj) {
		StringBuffer sbFieldNames = new StringBuffer();
		StringBuffer sbFieldValues = new StringBuffer();
		String sValue;
		String sTypeName;
		Field[] publicFields = obj.getClass().getFields();
		for(int i=0; i<publicFields.length; i++) {
			// Fields whose names start with m_ are never written as columns.
			if(publicFields[i].getName().startsWith("m_")) continue;

			sValue = Utilities.getFieldObjectValue(publicFields[i], obj);
			sTypeName = publicFields[i].getType().getName();
			boolean bAdd = true;
			// Blank values are left out, as are non-string values starting with "-9999", so the
			// database default applies to those columns.
			if(sValue==null || sValue.trim().length()==0) {
				bAdd = false;
			} else {
				if(!sTypeName.endsWith("String") && sValue.startsWith("-9999")) {
					bAdd = false;
				}
			}
			if(bAdd) {
				try {
					if(sbFieldNames.length()>0){
						sbFieldNames.append(',');
						sbFieldValues.append(',');
					}
				}catch(Exception e){}
				sbFieldNames.append(publicFields[i].getName());
				// Single quotes become two backticks and each backslash is doubled before
				// encodeData runs; fillObjectInfo turns the backticks back into a quote on read.
				if(sTypeName.endsWith("String")) {
					sbFieldValues.append('\'' + encodeData(publicFields[i].getName(), sValue.replaceAll("'", "``").replaceAll("\\\\", "\\\\\\\\"))
							+ '\'');
				} else {
					sbFieldValues.append(sValue);
				}
			}
		}
		return "insert into " + sTableName + " (" + sbFieldNames.toString() + ") values (" + sbFieldValues.toString() + ")";
	}

	public String buildUpdateSql(String sTableName, Object obj, String sKeyName) {
		StringBuffer sbSetFields = new StringBuffer();

		String sValue;
		Field[] publicFields = obj.getClass().getFields();
		for(int i=0; i<publicFields.length; i++) {
			// equalsIgnoreCase with a null key name is false, so with no key every field is
			// considered.
			if(publicFields[i].getName().equalsIgnoreCase(sKeyName)) continue;
			if(publicFields[i].getName().startsWith("m_")) continue;

			sValue = Utilities.getFieldObjectValue(publicFields[i], obj);
			// Unlike inserts, empty strings are written, and a non-string value starting with
			// "-9999" sets the column to null.
			if(sValue!=null) {
				try {
					if(sbSetFields.length()>0){
						sbSetFields.append(',');
					}
				} catch(Exception e) {}
				if(publicFields[i].getType().getName().endsWith("String")) {
					sbSetFields.append(publicFields[i].getName() + "='" +
							encodeData(publicFields[i].getName(), sValue.replaceAll("'", "``").replaceAll("\\\\", "\\\\\\\\")) + '\'');
				} else {
					if(!sValue.startsWith("-9999"))
						sbSetFields.append(publicFields[i].getName() + "=" + sValue);
					else
						sbSetFields.append(publicFields[i].getName() + "=null");
				}
			}
		}
		String sSet = sbSetFields.toString();
		if(sSet!=null && sSet.length()>0) {
			return "update " + sTableName + " set " + sSet;
		}
		return null;
	}

	public String buildConditionSql(Object obj) {
		StringBuffer sbSetFields = new StringBuffer("");

		String sValue;
		Field[] publicFields = obj.getClass().getFields();
		for(int i=0; i<publicFields.length; i++) {
			if(publicFields[i].getName().startsWith("m_")) continue;
			sValue = Utilities.getFieldObjectValue(publicFields[i], obj);
			// String values are escaped and encoded as in buildInsertSql, so the comparison
			// matches the text as stored.
			if(sValue!=null && sValue.trim().length()>0) {
				if(sbSetFields.length()>0){
					sbSetFields.append(" and ");
				}

				if(publicFields[i].getType().getName().endsWith("String")) {
					sbSetFields.append(publicFields[i].getName() + "='" +
							encodeData(publicFields[i].getName(), sValue.replaceAll("'", "``").replaceAll("\\\\", "\\\\\\\\")) +"'");
				} else {
					sbSetFields.append(publicFields[i].getName() + "=" + sValue);
				}
			}
		}
		return sbSetFields.toString();
	}

	public boolean fillObjectInfo(DBTable table, Object obj) {
		Field[] publicFields = obj.getClass().getFields();
		String sValue;
		for(int i=0; i<publicFields.length; i++) {
			// Every public field, m_ ones included, is looked up by its own name in the current
			// row; strings are unescaped and then decoded, and other values are passed on as read.
			sValue = table.getFieldData(publicFields[i].getName());
			if(sValue!=null && publicFields[i].getType().getName().endsWith("String")) {
				Utilities.setFieldObjectValue(publicFields[i], obj, decodeData(publicFields[i].getName(), sValue.replaceAll("``", "'")));
			} else {
				Utilities.setFieldObjectValue(publicFields[i], obj, sValue);
			}
		}
		// Always true, so callers' success flags show only that a table was opened.
		return true;
	}

	public String encodeData(String sFieldName, String sValue) {
		if(sValue!=null) {
			// Only fields named Password or CreditNo, ignoring case, are encrypted, each with its
			// own key; decodeData must use the same keys to read them back.
			if("Password".equalsIgnoreCase(sFieldName)) {
				return Encrypt.encodeText(sValue, ENCRPTPASSWORD_KEY);
			} else if("CreditNo".equalsIgnoreCase(sFieldName)) {
				return Encrypt.encodeText(sValue, ENCRPTCARDNO_KEY);
			}
		}
		return sValue;
	}

	/**
	 * Reverses encodeData for the same two field names and cuts values of fields ending in Date to
	 * 19 characters, so a timestamp with fractional seconds loses the fraction.
	 */
	public String decodeData(String sFieldName, String sValue) {
		if(sValue!=null) {
			if("Password".equalsIgnoreCase(sFieldName)) {
				return Encrypt.decodeText(sValue, ENCRPTPASSWORD_KEY);
			}
			else if("CreditNo".equalsIgnoreCase(sFieldName)) {
				return Encrypt.decodeText(sValue, ENCRPTCARDNO_KEY);
			}
			else if(sFieldName.endsWith("Date") && sValue.length()>19) { //keep "yyyy-MM-dd HH:mm:ss"
				return sValue.substring(0, 19);
			}
		}
		return sValue;
	}

	protected boolean addCache(List ltArray, String sIDName, Object newInfo) {
		// Appends newInfo to a cached list; sIDName plays no part.
		if(ltArray != null) {
			ltArray.add(newInfo);
			return true;
		}
		return false;
	}

	protected boolean updateCache(List ltArray, String sIDName, Object newInfo) {
		if(ltArray != null) {
			// Replaces in place the first entry whose sIDName field, read as an int, equals that
			// of newInfo, keeping list order; returns false if none matches or the list is null.
			int nID = Utilities.getInt(Utilities.getFieldData(sIDName, newInfo), -1);
			Object objInfo;
			for(int i=0; ltArray!=null && i<ltArray.size(); i++) {
				objInfo = ltArray.get(i);
				if(nID==Utilities.getInt(Utilities.getFieldData(sIDName, objInfo), 0)) {
					ltArray.remove(i);
					ltArray.add(i, newInfo);
					return true;
				}
			}
		}
		return false;
	}

	protected boolean removeCache(List ltArray, String sIDName, int nID) {
		if(ltArray != null) {
			Object objInfo;
			// Removes only the first entry whose sIDName field equals nID.
			for(int i=0; ltArray!=null && i<ltArray.size(); i++) {
				objInfo = ltArray.get(i);
				if(nID==Utilities.getInt(Utilities.getFieldData(sIDName, objInfo), 0)) {
					ltArray.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	public static void main(String[] args) {
		new DBCenter();
		// Prints a path with each backslash doubled by the same replaceAll used when escaping
		// string values.
		String sDrive = "c:\\test\\run.exe";
		sDrive = sDrive.replaceAll("\\\\", "\\\\\\\\");
		System.out.println("sDrive=" + sDrive);
	}
}
