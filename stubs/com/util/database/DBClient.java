// Stand-in for the outside com.util.database pool library (not available to this project), handing on to JDBC:
// one connection checked out of DBPool; closeDatabase gives it back.
package com.util.database;

import com.util.database.engine.DBTable;
import com.util.database.pool.DBPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBClient
{
	private static final String NORECORDS = "No any records";
	private DBPool m_dbpool;
	private Connection m_conn;
	private String m_sLastError;

	public DBClient(DBPool dbpool, Connection conn)
	{
		m_dbpool = dbpool;
		m_conn = conn;
	}

	// Returns a cursor on the first row, or null (no rows, or an error) with getLastError() telling which.
	public DBTable openTable(String sSql)
	{
		m_sLastError = null;
		Statement stmt = null;
		try
		{
			stmt = m_conn.createStatement();
			ResultSet rs = stmt.executeQuery(sSql);
			if(rs.next())
				return new DBTable(stmt, rs);
			m_sLastError = NORECORDS + " found.";
		}
		catch(SQLException e)
		{
			m_sLastError = e.getMessage();
		}
		closeStatement(stmt);
		return null;
	}

	// Returns the affected rows (0 for USE, LOCK, UNLOCK), or -1 on an SQL error.
	public int doUpdateAction(String sSql)
	{
		m_sLastError = null;
		try(Statement stmt = m_conn.createStatement())
		{
			int nRet = stmt.executeUpdate(sSql);
			if(nRet == 0)
				m_sLastError = NORECORDS + " changed.";
			return nRet;
		}
		catch(SQLException e)
		{
			m_sLastError = e.getMessage();
			return -1;
		}
	}

	public String getLastError()
	{
		return m_sLastError;
	}

	// The value of column 1 in row 1, 0 when there is none or it is NULL.
	public int getTotalRecordsBySql(String sSql)
	{
		return (int)getFieldLongBySql(sSql);
	}

	public long getFieldLongBySql(String sSql)
	{
		m_sLastError = null;
		try(Statement stmt = m_conn.createStatement(); ResultSet rs = stmt.executeQuery(sSql))
		{
			if(rs.next())
				return rs.getLong(1);
			m_sLastError = NORECORDS + " found.";
		}
		catch(SQLException e)
		{
			m_sLastError = e.getMessage();
		}
		return 0;
	}

	public boolean findAnyRecord(String sSql)
	{
		DBTable table = openTable(sSql);
		if(table == null)
			return false;
		table.closeTable();
		return true;
	}

	// Acts as "USE sDbName".
	public boolean switchDatabase(String sDbName)
	{
		m_sLastError = null;
		try
		{
			m_conn.setCatalog(sDbName);
			return true;
		}
		catch(SQLException e)
		{
			m_sLastError = e.getMessage();
			return false;
		}
	}

	// Gives the connection back to the pool once; this client is not used for SQL after it.
	public void closeDatabase()
	{
		if(m_conn != null)
			m_dbpool.freeConnection(m_conn);
		m_conn = null;
	}

	private static void closeStatement(Statement stmt)
	{
		try
		{
			if(stmt != null)
				stmt.close();
		}
		catch(SQLException e)
		{
		}
	}
}
