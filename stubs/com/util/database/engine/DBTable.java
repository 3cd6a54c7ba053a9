// Stand-in for the outside com.util.database pool library (not available to this project), handing on to JDBC:
// a forward-only cursor over a JDBC ResultSet, already on its first row when handed out.
package com.util.database.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBTable
{
	private Statement m_stmt;
	private ResultSet m_rs;

	public DBTable(Statement stmt, ResultSet rs)
	{
		m_stmt = stmt;
		m_rs = rs;
	}

	// nIndex is 0-based; SQL NULL gives null.
	public String getFieldData(int nIndex)
	{
		try
		{
			return m_rs.getString(nIndex + 1);
		}
		catch(SQLException e)
		{
			return null;
		}
	}

	// A name that is no column of the result, and SQL NULL, give null.
	public String getFieldData(String sName)
	{
		try
		{
			return m_rs.getString(sName);
		}
		catch(SQLException e)
		{
			return null;
		}
	}

	// Moves to the next row; false after the last one.
	public boolean next()
	{
		try
		{
			return m_rs.next();
		}
		catch(SQLException e)
		{
			return false;
		}
	}

	public void closeTable()
	{
		try
		{
			m_stmt.close();
		}
		catch(SQLException e)
		{
		}
	}
}
