// Stand-in for the outside com.util.database pool library (not available to this project), handing on to JDBC:
// makes the pool.
package com.util.database.factory;

import com.util.database.pool.DBPool;

public class DBFactory
{
	public DBPool getDBPoolInstance(DBPool.Caller caller)
	{
		return new DBPool(caller);
	}
}
