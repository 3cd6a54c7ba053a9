/*
 * Tests DBCenter against the MariaDB named in the shipped settings, through real tables of the
 * site's database. Each test tags its rows with a nanoTime-based value, so rows from other runs
 * don't match its queries, and it deletes its rows at the end. Covered here: how a result is
 * mapped onto info objects, what happens when there are no rows or a NULL or an unknown column
 * turns up, setItem's refusal codes and what it does with connections, and how a transaction's
 * LOCK TABLE keeps out other connections.
 */
package com.selvolor.dbengine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.model.CommunityUserInviteInfo;
import com.util.database.DBClient;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DBCenter and DBConnection against the MariaDB of the shipped settings.
 */
public class DatabaseLayerTest {
	private static String g_sDomain;

	@BeforeClass
	public static void setUp() throws Exception {
		TestRoot.start();
		g_sDomain = Service.getDomainName();
	}

	@Test
	public void cursorNoRowsNullAndUnknownColumn() {
		DBCenter db = new DBCenter();
		String sTag = "dbl" + System.nanoTime();
		for (int i = 0; i < 3; i++) {
			CommunityUserInviteInfo info = new CommunityUserInviteInfo();
			info.EMail = sTag + "-" + i + "@test.example";
			info.UserID = i + 1;
			// Here a null condition with true adds a new row; UserID runs 1 to 3, so each row can
			// be recognised in the list check below.
			assertTrue(db.getLastError(), db.setItem(g_sDomain, info, "CommunityUserInvite", null, true));
		}
		String sSql = "select * from CommunityUserInvite where EMail like '" + sTag + "-%'";

		// a cursor over several rows, in order, each row mapped by column name
		List lt = db.getList(g_sDomain, sSql, "EMail", "DESC", 0, 0, false, CommunityUserInviteInfo.class);
		assertEquals(3, lt.size());
		for (int i = 0; i < 3; i++) {
			CommunityUserInviteInfo info = (CommunityUserInviteInfo) lt.get(i);
			// Sorted by EMail DESC, so row 0 is the tag's "-2" address with UserID 3 and row 2 is
			// "-0" with UserID 1.
			assertEquals(sTag + "-" + (2 - i) + "@test.example", info.EMail);
			assertEquals(3 - i, info.UserID);
			assertTrue(info.InviteID > 0);
			assertNotNull(info.CreateDate);
		}
		// Ascending with the paging numbers 1 and 2, this query must return two of the three rows.
		assertEquals(2, db.getList(g_sDomain, sSql, "EMail", "ASC", 1, 2, false, CommunityUserInviteInfo.class).size());
		assertEquals(3, db.getTotal(g_sDomain, "CommunityUserInvite", "EMail like '" + sTag + "-%'"));

		// no rows
		String sNone = "select * from CommunityUserInvite where EMail='" + sTag + "-none'";
		assertNull(db.getItem(g_sDomain, sNone, new CommunityUserInviteInfo()));
		// No row gives null and leaves this message as the last error, rather than throwing.
		assertTrue(db.getLastError(), db.getLastError().startsWith("No any records"));
		assertEquals(0, db.getList(g_sDomain, sNone, false, CommunityUserInviteInfo.class).size());
		// getIDs gives an empty string, not null, when the query finds nothing.
		assertEquals("", db.getIDs(g_sDomain, "select InviteID from CommunityUserInvite where EMail='" + sTag + "-none'"));

		// NULL: a text column gives null, a number column -1
		CommunityUserInviteInfo info = (CommunityUserInviteInfo) db.getItem(g_sDomain,
				"select InviteID, NULL as EMail, NULL as UserID from CommunityUserInvite where EMail like '" + sTag + "-%'",
				new CommunityUserInviteInfo());
		assertNull(info.EMail);
		// A NULL is mapped by the column's type: the String field is set to null and the int field
		// to -1.
		assertEquals(-1, info.UserID);
		assertNull(db.getOneFieldValue(g_sDomain, "select NULL"));

		// a field that is no column of the result stays unset, and SQL naming an unknown column fails
		info = (CommunityUserInviteInfo) db.getItem(g_sDomain, "select EMail from CommunityUserInvite where EMail='" + sTag + "-1@test.example'",
				new CommunityUserInviteInfo());
		assertEquals(sTag + "-1@test.example", info.EMail);
		// Only the columns in the result are copied, so CreateDate keeps its default of null.
		assertNull(info.CreateDate);
		assertNull(db.getItem(g_sDomain, "select NoSuchColumn from CommunityUserInvite", new CommunityUserInviteInfo()));
		assertTrue(db.getLastError(), db.getLastError().contains("NoSuchColumn"));
		// A failed update is reported as a negative count.
		assertTrue(db.updateItem(g_sDomain, "update CommunityUserInvite set NoSuchColumn=1") < 0);

		// Cleanup; the count of deleted rows also shows all three rows were still there.
		assertEquals(3, db.deleteItem(g_sDomain, "delete from CommunityUserInvite where EMail like '" + sTag + "-%'"));
	}

	@Test
	public void setItemRefusalsGiveTheirConnectionBackAndArrayGetItemTellsNoRow() {
		// One-element array so the anonymous subclass can change the counter; +1 when a connection
		// is taken and -1 when it is handed back.
		final int[] arHeld = new int[1];
		DBCenter db = new DBCenter() {
			public DBClient getDbConnection(String sDomainName) {
				arHeld[0]++;
				return super.getDbConnection(sDomainName);
			}
			public void finishConnection(DBClient dbc) {
				arHeld[0]--;
				super.finishConnection(dbc);
			}
		};
		CommunityUserInviteInfo info = new CommunityUserInviteInfo();
		info.EMail = "held" + System.nanoTime() + "@test.example";
		assertTrue(db.setItem(g_sDomain, info, "CommunityUserInvite", null, true));
		int nId = db.getID(g_sDomain, "select InviteID from CommunityUserInvite where EMail='" + info.EMail + "'");
		String sCondition = "InviteID=" + nId;

		// adding what is there, changing what is not, and a change with nothing to set
		assertFalse(db.setItem(g_sDomain, info, "CommunityUserInvite", sCondition, true));
		assertEquals(301, db.getLastErrorNo());
		// Changing a row that does not exist (InviteID=-5) is refused with error 302.
		assertFalse(db.setItem(g_sDomain, info, "CommunityUserInvite", "InviteID=-5", false));
		assertEquals(302, db.getLastErrorNo());
		// A change with no fields to set still counts as success.
		assertTrue(db.setItem(g_sDomain, CommunityUserInviteInfo.getInstance(true), "CommunityUserInvite", sCondition, false));
		// Zero means every connection taken, refusals included, was handed back through
		// finishConnection.
		assertEquals(0, arHeld[0]);

		Object[] arInfo = {new CommunityUserInviteInfo()};
		// The array form fills arInfo[0] and answers true or false, where the other form returns
		// the object or null.
		assertTrue(db.getItem(g_sDomain, "select * from CommunityUserInvite where " + sCondition, arInfo));
		assertEquals(info.EMail, ((CommunityUserInviteInfo) arInfo[0]).EMail);
		assertFalse(db.getItem(g_sDomain, "select * from CommunityUserInvite where InviteID=-5", arInfo));
		assertEquals(1, db.deleteItem(g_sDomain, "delete from CommunityUserInvite where " + sCondition));
	}

	/**
	 * The timeout keeps a lock that is never released from hanging the whole run.
	 */
	@Test(timeout = 60000)
	public void transactionHoldsItsLockTable() throws Exception {
		// CommunityUser's add runs its insert and its max(UserID) in one transaction holding LOCK TABLE CommunityUser
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = "lock" + System.nanoTime() + "@test.example";
		info.Password = "secret1";
		CommunityUserInfo newInfo = new CommunityUser().setItem(g_sDomain, info, true);
		assertNotNull(newInfo);
		DBCenter db = new DBCenter();
		// The UserID given back must be the one stored for the e-mail, which the add finds with
		// max(UserID) while the lock is held.
		assertEquals(db.getTotal(g_sDomain, "select UserID from CommunityUser where EMail='" + info.EMail + "'"), newInfo.UserID);

		// while the transaction holds the lock, its own calls go through and another connection waits
		DBCenter dbLock = new DBCenter();
		// Starts a transaction holding a lock on CommunityUser; statements made through dbLock run
		// inside it.
		assertTrue(dbLock.startTransaction(g_sDomain, "CommunityUser"));
		assertEquals(1, dbLock.updateItem(g_sDomain, "update CommunityUser set FirstName='Locked' where UserID=" + newInfo.UserID));
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<String> fOther = ex.submit(() -> new DBCenter().getOneFieldValue(g_sDomain,
				"select FirstName from CommunityUser where UserID=" + newInfo.UserID));
		// Half a second for the other thread to reach the locked table; it must still be blocked
		// then.
		Thread.sleep(500);
		assertFalse(fOther.isDone());
		dbLock.endTransaction();
		// Once the lock is released, the waiting read goes through and sees the update made inside
		// the transaction.
		assertEquals("Locked", fOther.get(20, TimeUnit.SECONDS));
		ex.shutdown();

		assertEquals(1, new CommunityUser().deleteItem(g_sDomain, "delete from CommunityUser where UserID=" + newInfo.UserID));
	}
}
