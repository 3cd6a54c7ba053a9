/*
 * Keeps the proxy server rows of the CommunityProxyServer table and a static in-memory list of
 * those servers, shared by every instance, with a connection count on each. getServers loads the
 * list once, on first use. connect takes the least-loaded active server from getBalancedItem,
 * writes a client row and raises that server's count; disconnect removes the client row and lowers
 * the count. addItem, updateItem and deleteItem write to the database and then apply the same
 * change to the list once it is loaded.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityProxyClientInfo;
import com.selvolor.dbengine.model.CommunityProxyServerInfo;

import java.util.List;

public class CommunityProxyServer extends DBCenter { 
	
	public static final String TABLE_NAME = "CommunityProxyServer";
	public static final String GETID = "select max(ServerID) from CommunityProxyServer";
	
	// store the servers information
	private static List m_ltServer;

	public CommunityProxyServerInfo addItem( String sDomainName, CommunityProxyServerInfo info ) {
		
		CommunityProxyServerInfo newInfo = null;
		
		int nServerId = -1;
		// The new id is read with GETID before endTransaction, so the highest ServerID is taken
		// right after this insert.
		if( startTransaction( sDomainName, TABLE_NAME ) ) {
		
			if( setItem( sDomainName, info, TABLE_NAME, null, true ) ) {
				 nServerId = getID( sDomainName, GETID );
			}
			
			endTransaction();
		}
		
		// nServerId stays -1 if the transaction cannot start or the insert fails, so nothing is
		// read back or cached.
		if( nServerId > 0 ) {
			newInfo = getItem( sDomainName, nServerId );
			if( newInfo != null ) {
				newInfo.m_nCount = 0;
				// the cache picks up the new server on its first load
				if( m_ltServer != null )
					m_ltServer.add( newInfo );
			}
		}
		
		return newInfo;
	}

	public CommunityProxyServerInfo updateItem( String sDomainName, CommunityProxyServerInfo info ) {
		
		String sCondition = "ServerID=" + info.ServerID;
		if( !setItem( sDomainName, info, TABLE_NAME, sCondition, false ) )
			return null;
		
		CommunityProxyServerInfo newInfo = getItem( sDomainName, info.ServerID );
	
		if( newInfo != null ) {
			// The fresh row's columns are copied into the cached object in place, so the
			// connection count held there survives the update.
			CommunityProxyServerInfo cachedInfo = getItemFromCache(sDomainName,info.ServerID);
			cachedInfo.ServerID = newInfo.ServerID;
			cachedInfo.Name = newInfo.Name;
			cachedInfo.IP = newInfo.IP;
			cachedInfo.Port = newInfo.Port;
			cachedInfo.Active = newInfo.Active;
		}
		
		return newInfo;
	}
			
	public CommunityProxyServerInfo getItem( String sDomainName, int nID ) {
		
		String sSql = "select * from CommunityProxyServer where ServerID=" + nID;	
		return (CommunityProxyServerInfo) getItem( sDomainName, sSql, new CommunityProxyServerInfo() );
	}
	
	public int deleteItem( String sDomainName, int nServerId )
	{
		int nRet = deleteItem( sDomainName, "delete from CommunityProxyServer where ServerID="+ nServerId );
		if( nRet > 0 ) {
			CommunityProxyServerInfo info = null;
			// When the list has not been loaded yet nothing is removed here; the first load later
			// reads the table without the deleted row.
			for( int i=0; m_ltServer != null &&  i<m_ltServer.size(); i++ ) {
				info = (CommunityProxyServerInfo)m_ltServer.get(i);
				if( info.ServerID == nServerId ) {
					m_ltServer.remove(i);
					break;
				}
			}
		}
		return nRet;
	}

	/*
	 * server connection information are stored in memory
	 */
	
	public static CommunityProxyServerInfo getItemFromCache( String sDomainName, int nServerId )
	{
		List ltServer = getServers( sDomainName );
		for( int i=0; i<ltServer.size(); i++ ) {
			// getServers returns m_ltServer itself, so indexing either list gives the same entry.
			CommunityProxyServerInfo info = (CommunityProxyServerInfo)m_ltServer.get(i);
			if( info.ServerID == nServerId ) {
				// A negative count is reset to zero whenever a server is looked up here.
				if( info.m_nCount < 0 )
					info.m_nCount = 0;
				return info;
			}
		}
		return null;
	}
	
	public static CommunityProxyServerInfo getBalancedItem( String sDomainName )
	{
		List ltServer = getServers( sDomainName );
		if( ltServer==null || ltServer.size()==0 )
			return null;
		CommunityProxyServerInfo info=null;
		// nMinCount of -1 means no active server has been seen yet. A later server replaces the
		// pick only with a strictly smaller count, so ties keep the earlier one: active counts 3,
		// 1, 1 pick index 1.
		int nIndex = -1, nMinCount=-1;
		for( int i=0; i<ltServer.size(); i++ ) {
			info = (CommunityProxyServerInfo)m_ltServer.get(i);
			if( info.Active != 0 ) {
				if( nMinCount == -1 ) {
					nIndex = i;
					nMinCount = info.m_nCount;
				}
				else if( nMinCount > info.m_nCount ) {
					nIndex = i;
					nMinCount = info.m_nCount;
				}
				// A count of zero cannot be beaten, so the scan stops early.
				if( nMinCount == 0 )
					break;
			}
		}
		
		// nIndex stays -1 when every server has Active equal to 0, and then no server is returned.
		if( nIndex > -1 )
			return (CommunityProxyServerInfo)m_ltServer.get(nIndex);
		
		return null;
	}
	
	public static CommunityProxyServerInfo connect( String sDomainName, int nUserId, String sSid, String sClientIp )
	{
		CommunityProxyServerInfo psInfo = getBalancedItem( sDomainName );
		if( psInfo != null ) {
			CommunityProxyClientInfo pyInfo = CommunityProxyClientInfo.getInstance(true);
			pyInfo.ServerID = psInfo.ServerID;
			pyInfo.UserID = nUserId;
			pyInfo.Sid = sSid;
			pyInfo.ClientIP = sClientIp;
			
			CommunityProxyClient dbProxy = new CommunityProxyClient();
			dbProxy.addItem( sDomainName, pyInfo );
			
			psInfo.m_nCount++;
		}
		
		return psInfo;
	}
	
	public static CommunityProxyServerInfo disconnect( String sDomainName, int nUserId, String sSid )
	{
		CommunityProxyClient dbProxy = new CommunityProxyClient();
		// With a session id the result is the server id; without one it is the deleted-row count,
		// so no count is changed. A value of 0 or less leaves every count unchanged.
		int nServerId = dbProxy.deleteItem( sDomainName, nUserId, sSid );
		CommunityProxyServerInfo info = null;
		if( sSid != null && nServerId > 0 ) {
			info = getItemFromCache( sDomainName, nServerId );
			if( info != null && info.m_nCount > 0 ) {
				info.m_nCount--;
			}
		}
		return info;
	}
	
	private static List getServers( String sDomainName )
	{
		if( m_ltServer == null ) {
			String sSql = "select * from CommunityProxyServer";
			CommunityProxyServer db = new CommunityProxyServer();
			// Loaded only while m_ltServer is null; after that, table changes reach the list only
			// through this class's own methods.
			m_ltServer = db.getList( sDomainName, sSql, true, CommunityProxyServerInfo.class );
				
			CommunityProxyClient dbClient = new CommunityProxyClient();
			for( int i=0; i<m_ltServer.size(); i++ ) {
				CommunityProxyServerInfo info = (CommunityProxyServerInfo)m_ltServer.get(i);
				// Each count starts as the number of client rows that getTotal reports for that
				// server.
				info.m_nCount = dbClient.getTotal( sDomainName, info.ServerID );
			}
		}
		return m_ltServer;
	}
	
	public static void main( String[] argv )
	{	
		System.out.println( "Begin to test..." );
		System.out.println( "End of test." );
	}

}
