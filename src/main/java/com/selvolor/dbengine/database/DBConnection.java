/*
 * Hands out MySQL connections from one pool shared by every instance, creating the pool lazily on
 * first use from settings given to setDBInfo or loadUpdateConnectionInfo, or else read from the
 * configuration file. Each public query method takes a domain name and fetches a connection
 * through getDbConnection(String), which switches to the database derived from that domain. It
 * then runs one statement and releases the connection through finishConnection. startTransaction
 * changes that: it pins one connection in m_dbc and clears m_bNewConnection, so later calls reuse
 * that connection and keep it open until endTransaction closes it. Errors are kept in m_sLastError
 * for getLastError rather than thrown.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.util.Utilities;
import com.util.database.DBClient;
import com.util.database.engine.DBTable;
import com.util.database.factory.DBFactory;
import com.util.database.pool.DBPool;

import java.util.Properties;

public class DBConnection implements DBPool.Caller
{
	public static final String UNLOCKTABLE = "UNLOCK TABLES";
	/**
	 * Number of attempts the openSafeTable, doSafe* and hasAnyRecords loops make; an attempt is
	 * used up both when no connection is obtained and when the call throws.
	 */
	public static final int MAXTRYTIMES = 3;
	protected String m_sLastError;
	protected int m_nLastErrorNo;
	/**
	 * Pool shared by every instance; it is created only while still null, under the class lock in
	 * getDbConnection().
	 */
	private static DBPool m_dbpool;
	/**
	 * Pool settings; when still null at pool creation they are filled from getConnectionInfo.
	 */
	private static Properties m_DBInfo;
	private DBClient m_dbc;
	/**
	 * True outside a transaction, where connections are fetched per call and closed by
	 * finishConnection. startTransaction sets it false so getDbConnection(String) returns m_dbc
	 * and finishConnection leaves it open; endTransaction sets it back.
	 */
	private boolean m_bNewConnection = true;
	/**
	 * Table write-locked by startTransaction; when set, endTransaction issues UNLOCKTABLE before
	 * closing.
	 */
	private String m_sLockTable;
	/**
	 * Pairs a connection with the table opened on it, so the caller of openSafeTable gets the
	 * connection back along with the table, since that method does not release it.
	 */
	public class DBSafe
	{
		DBClient m_dbc;
		Object m_Object;
	}

	/**
	 * Replaces the stored settings and, if the pool already exists, passes them on to it; before
	 * that they are used when the pool is created.
	 */
	public static void loadUpdateConnectionInfo(Properties pt)
	{
		setDBInfo(pt);
		if(m_dbpool != null)
			m_dbpool.setProperties(pt);
	}

	/**
	 * Callback from the pool as DBPool.Caller; the instance that first creates the pool is the one
	 * registered with it.
	 */
	public void logMessage(String sMessage)
	{
		Service.writeToLogFile(4098, null, "Callback Message: " + sMessage);
	}

	public static void setDBInfo(Properties pt)
	{
		m_DBInfo = pt;
	}

	public static boolean isDBPoolCreated()
	{
		return (m_dbpool != null);
	}

	/**
	 * Builds pool settings from configuration values, each with a default; the database name is
	 * derived from the mysql-db value through getDatabaseName, and the pool starts with capacity
	 * 1.
	 */
	public Properties getConnectionInfo()
	{
		String sIpPort = Manager.getConfigFileValue("mysql-url", "localhost:3307");
		String sDbName = getDatabaseName(Manager.getConfigFileValue("mysql-db", "www.dbengine.example"));
		String sUsername = Manager.getConfigFileValue("mysql-user", "tomcat");
		String sPassword = Manager.getConfigFileValue("mysql-password", "PASSWORD_PLACEHOLDER");
		Properties pt = new Properties();
		pt.put("DBPOOL_INITCAPACITY", "1");
		pt.put("TIMEOUTMINUTES", Manager.getConfigFileValue("dbpool-timeout", "10").trim());
		pt.put("DBPOOL_DATABASETYPE", "DT_MYSQL");
		pt.put("DBPOOL_IPPORT", sIpPort);
		pt.put("DBPOOL_DATABASENAME", sDbName);
		pt.put("DBPOOL_USERNAME", sUsername);
		pt.put("DBPOOL_PASSWORD", sPassword);
		return pt;
	}

	/**
	 * Returns a pooled connection not yet switched to any database, or null with m_sLastError set
	 * when the pool reports an error. Only pool creation runs under the class lock; getConnection
	 * runs outside it.
	 */
	private DBClient getDbConnection()
	{
		synchronized(DBConnection.class)
		{
			if(m_dbpool == null)
			{
				DBFactory dbf = new DBFactory();
				m_dbpool = (DBPool)dbf.getDBPoolInstance(this);
				if(m_DBInfo == null)
					m_DBInfo = getConnectionInfo();
				// Keep the password out of the console output
				Properties ptLog = (Properties)m_DBInfo.clone();
				ptLog.remove("DBPOOL_PASSWORD");
				System.out.println("Create new db pool=" + ptLog);
				m_dbpool.setProperties(m_DBInfo);
				m_dbpool.startPool(null);
			}
		}
		DBPool.Result ret = m_dbpool.getConnection();
		if(ret.m_nError != 0)
		{
			m_sLastError = "It is failed to connect database. " + ret.m_sError;
			System.out.println(m_sLastError);
			return null;
		}
		return ret.m_dbc;
	}

	// Database names use underscores in place of the domain's dots.
	protected static String getDatabaseName(String sDomainName)
	{
		// Example: "Ab.Cd" becomes "ab_cd".
		return Utilities.replaceContent(sDomainName, ".", "_").toLowerCase();
	}

	/**
	 * Retries up to MAXTRYTIMES. On success the returned DBSafe still holds an open connection
	 * that the caller must handle, since finishConnection isn't called here. Returns null after
	 * every attempt fails.
	 */
	protected DBConnection.DBSafe openSafeTable(String sDomainName, String sSql)
	{
		for(int i=0; i<MAXTRYTIMES; i++)
		{
			try
			{
				DBClient dbc = getDbConnection(sDomainName);
		        if(dbc == null)
		        {
		        	continue;
		        }
		        DBTable table = dbc.openTable(sSql);
				DBSafe dbSafe = new DBSafe();
				dbSafe.m_dbc = dbc;
				dbSafe.m_Object = table;
	        	return dbSafe;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_sLastError = "It is failed to connect database after try " + MAXTRYTIMES + " times.";
        return null;
    }

	/**
	 * Runs an update with retries. A result of zero or less is logged through dumpDetail with the
	 * client's error, but it is returned at once without retrying. Only a missing connection or an
	 * exception triggers another attempt; after three such failures the method returns 0.
	 */
	public int doSafeAction(String sDomainName, String sUpdateSql)
	{
		for(int i=0; i<MAXTRYTIMES; i++)
		{
			try
			{
				DBClient dbc = getDbConnection(sDomainName);
		        if(dbc == null)
		        {
		        	continue;
		        }

				int nRet = dbc.doUpdateAction(sUpdateSql);
				finishConnection(dbc);
	   			if(nRet <= 0)
	   			{
	   				m_sLastError = dbc.getLastError();
	   				dumpDetail(sDomainName, sUpdateSql, m_sLastError);
	   			}
	   			return nRet;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_sLastError = "It is failed to connect database after try " + MAXTRYTIMES + " times.";
		dumpDetail(sDomainName, sUpdateSql, m_sLastError);
        return 0;
    }

	/**
	 * Counts records for sSql. The method also returns 0 when every attempt fails, so check
	 * getLastError to tell the two cases apart.
	 */
	public int doSafeTotal(String sDomainName, String sSql)
	{
		for(int i=0; i<MAXTRYTIMES; i++)
		{
			try
			{
				DBClient dbc = getDbConnection(sDomainName);
		        if(dbc == null)
		        {
		        	continue;
		        }
		        int nTotalItem = dbc.getTotalRecordsBySql(sSql);
				finishConnection(dbc);
	        	return nTotalItem;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_sLastError = "It is failed to connect database after try " + MAXTRYTIMES + " times.";
        return 0;
    }

	/**
	 * Same retry pattern as doSafeTotal, but it reads a single long value through
	 * getFieldLongBySql.
	 */
	public long doSafeTotalLong(String sDomainName, String sSql)
	{
		for(int i=0; i<MAXTRYTIMES; i++)
		{
			try
			{
				DBClient dbc = getDbConnection(sDomainName);
		        if(dbc == null)
		        {
		        	continue;
		        }
		        long lTotalItem = dbc.getFieldLongBySql(sSql);
				finishConnection(dbc);
	        	return lTotalItem;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_sLastError = "It is failed to connect database after try " + MAXTRYTIMES + " times.";
        return 0;
    }

	/**
	 * Builds "select * from <table> where <condition>" from the raw arguments and reports whether
	 * it yields any row; false also means every attempt failed.
	 */
	public boolean hasAnyRecords(String sDomainName, String sTablename, String sCondition)
	{
		for(int i=0; i<MAXTRYTIMES; i++)
		{
			try
			{
				DBClient dbc = getDbConnection(sDomainName);
		        if(dbc == null)
		        {
		        	continue;
		        }

		        boolean bRet = dbc.findAnyRecord("select * from "+sTablename+" where "+sCondition);
				finishConnection(dbc);
	        	return bRet;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_sLastError = "It is failed to connect database after try " + MAXTRYTIMES + " times.";
        return false;
    }

	/**
	 * Outside a transaction, fetches a fresh connection and switches it to the domain's database,
	 * closing it and returning null if the switch fails. Inside a transaction, sDomainName is
	 * ignored and the pinned m_dbc is returned, still on the database chosen in startTransaction.
	 */
	public DBClient getDbConnection(String sDomainName)
	{
		if(m_bNewConnection)
		{
			DBClient dbc = getDbConnection();
			if(dbc != null)
  		    {
  		        if(dbc.switchDatabase(getDatabaseName(sDomainName)))
  		        {
  		            return dbc;
  		        }
  		        else
  		        {
  		        	m_sLastError = dbc.getLastError() + " And it is failed to switch database = " + getDatabaseName(sDomainName);
  		        	finishConnection(dbc);
  		        	return null;
  		        }
  		    }
			return dbc;
		}
		return m_dbc;
	}

	public boolean switchDatabase(DBClient dbc, String sDomainName)
	{
		// Any non-negative result from the "use" statement counts as a successful switch.
		return (dbc.doUpdateAction("use "+getDatabaseName(sDomainName)) >= 0);
	}

	/**
	 * Pins a connection and switches it to the domain's database. When sLockTable is given, LOCK
	 * TABLE ... WRITE is attempted; if that fails, m_sLockTable simply stays unset and the method
	 * still returns true. When the switch fails the connection is closed and m_bNewConnection
	 * stays true.
	 */
	public boolean startTransaction(String sDomainName, String sLockTable)
	{
		m_dbc = getDbConnection();
		if(m_dbc != null)
		{
	        if(m_dbc.switchDatabase(getDatabaseName(sDomainName)))
	        {
	        	m_bNewConnection = false;
	        	if(sLockTable != null)
	        	{
	        		if(m_dbc.doUpdateAction("LOCK TABLE "+sLockTable+" WRITE") >= 0)
	        			m_sLockTable = sLockTable;
	        	}
	            return true;
	        }
	        else
	        {
	        	m_sLastError = m_dbc.getLastError() + " And it is failed to switch database = " + getDatabaseName(sDomainName);
        		m_dbc.closeDatabase();
	        }
	    }
		return false;
	}

	/**
	 * Closes dbc only outside a transaction, so inside one the query methods leave m_dbc open for
	 * the next call.
	 */
	public void finishConnection(DBClient dbc)
	{
		if(m_bNewConnection)
			dbc.closeDatabase();
	}

	/**
	 * Dereferences m_dbc unconditionally, so call it only after startTransaction obtained a
	 * connection. It unlocks tables when a lock was recorded, then closes the pinned connection.
	 */
	public void endTransaction()
	{
		m_bNewConnection = true;
		if(m_sLockTable != null)
			m_dbc.doUpdateAction(UNLOCKTABLE);
		m_dbc.closeDatabase();
	}

	/**
	 * Makes a single attempt with no retries. Unlike doSafeAction, only a negative result counts
	 * as an error, so 0 affected rows is not logged. Returns -1 when no connection is obtained.
	 */
	public int doAction(String sDomainName, String sActionSql)
	{
		int nRet = -1;
		DBClient dbc = getDbConnection(sDomainName);
        if(dbc != null)
        {
        	nRet = dbc.doUpdateAction(sActionSql);
			finishConnection(dbc);
   			if(nRet < 0)
   			{
   				m_sLastError = dbc.getLastError();
   				dumpDetail(sDomainName, sActionSql, m_sLastError);
   			}
        }

        return nRet;
    }

	public String getLastError()
	{
	    return m_sLastError;
    }

	public int getLastErrorNo()
	{
	    return m_nLastErrorNo;
    }

	/**
	 * Logs the SQL and the error under two different log codes, skipping errors that start with
	 * "No any records" so empty results are not written.
	 */
	protected void dumpDetail(String sDomainName, String sSql, String sError)
	{
		if(sError != null && !sError.startsWith("No any records"))
		{
			Service.writeToLogFile(4098, null, "sSql="+sSql);
	        Service.writeToLogFile(16386, null, sError);
		}
	}
}
