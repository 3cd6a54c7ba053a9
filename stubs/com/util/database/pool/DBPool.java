// Stand-in for the outside com.util.database pool library (not available to this project), handing on to JDBC:
// a small pool of MariaDB/MySQL connections (jdbc:mariadb://DBPOOL_IPPORT/DBPOOL_DATABASENAME).
// A checked-out connection goes to no one else until it is given back; one held longer than TIMEOUTMINUTES is closed.
package com.util.database.pool;

import com.util.database.DBClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DBPool
{
	public interface Caller
	{
		void logMessage(String sMessage);
	}

	public static class Result
	{
		public int m_nError;
		public String m_sError;
		public DBClient m_dbc;
	}

	private Caller m_caller;
	private Properties m_Info = new Properties();
	private List<Connection> m_ltFree = new ArrayList<Connection>();
	private Map<Connection, Long> m_hmBusy = new HashMap<Connection, Long>(); // checked out, with the time

	public DBPool(Caller caller)
	{
		m_caller = caller;
	}

	// Idle connections are closed, so that new ones use the new settings.
	public synchronized void setProperties(Properties pt)
	{
		m_Info = pt;
		for(Connection conn : m_ltFree)
			closeConnection(conn);
		m_ltFree.clear();
	}

	public synchronized void startPool(Object oParam)
	{
		int nInitCapacity = Integer.parseInt(m_Info.getProperty("DBPOOL_INITCAPACITY", "1"));
		try
		{
			while(m_ltFree.size() < nInitCapacity)
				m_ltFree.add(openConnection());
		}
		catch(SQLException e)
		{
			m_caller.logMessage("It is failed to start the db pool. " + e.getMessage());
		}
	}

	public synchronized Result getConnection()
	{
		Result ret = new Result();
		long lLimit = System.currentTimeMillis() - 60000L * Integer.parseInt(m_Info.getProperty("TIMEOUTMINUTES", "10"));
		for(Iterator<Map.Entry<Connection, Long>> it = m_hmBusy.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<Connection, Long> entry = it.next();
			if(entry.getValue() < lLimit)
			{
				it.remove();
				closeConnection(entry.getKey());
				m_caller.logMessage("A db connection held over " + m_Info.getProperty("TIMEOUTMINUTES") + " minutes is closed.");
			}
		}
		try
		{
			Connection conn = null;
			while(conn == null && !m_ltFree.isEmpty())
			{
				conn = m_ltFree.remove(m_ltFree.size() - 1);
				if(!conn.isValid(5))
				{
					closeConnection(conn);
					conn = null;
				}
			}
			if(conn == null)
				conn = openConnection();
			m_hmBusy.put(conn, System.currentTimeMillis());
			ret.m_dbc = new DBClient(this, conn);
		}
		catch(SQLException e)
		{
			ret.m_nError = -1;
			ret.m_sError = e.getMessage();
		}
		return ret;
	}

	// Called by DBClient.closeDatabase; a connection already closed for its time is ignored.
	public synchronized void freeConnection(Connection conn)
	{
		if(m_hmBusy.remove(conn) != null)
			m_ltFree.add(conn);
	}

	private Connection openConnection() throws SQLException
	{
		return DriverManager.getConnection("jdbc:mariadb://" + m_Info.getProperty("DBPOOL_IPPORT") + "/" + m_Info.getProperty("DBPOOL_DATABASENAME"),
			m_Info.getProperty("DBPOOL_USERNAME"), m_Info.getProperty("DBPOOL_PASSWORD"));
	}

	private static void closeConnection(Connection conn)
	{
		try
		{
			conn.close();
		}
		catch(SQLException e)
		{
		}
	}
}
