/*
 * Tests SiscoUserLookupCache against an in-memory DistributedObjectCache that is bound under the
 * JNDI name before each test. The tests call the lookup's public methods, then read the raw cache
 * entries directly to check both the per-user IICLdapData records and the master record. The
 * master record's group list holds the saved user names. The helpers build mutable lists, fetch
 * and cast entries, and backdate timestamps so that expiry can be tested without waiting.
 */
package com.ibm.frameworks.industrial.userlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.naming.InitialContext;

import org.junit.Before;
import org.junit.Test;

public class SiscoUserLookupCacheTest {

	/**
	 * The groups list of the entry stored under this key is the list of user names the assertions
	 * compare against, in save order.
	 */
	private static final String MASTER_KEY = "IICSpecialLDAPLookupKeyForCacheTimeout";

	private DistributedObjectCache doc;
	/**
	 * JUnit sets this field when it builds the test instance, which happens before bindFreshCache
	 * runs.
	 */
	private final SiscoUserLookupCache lookup = SiscoUserLookupCache.getDefault();

	@Before
	public void bindFreshCache() throws Exception {
		doc = new DistributedObjectCache();
		// Rebinding replaces any cache bound by an earlier test, so each test starts with no
		// entries.
		new InitialContext().rebind("service/cache/IICUserIDCache", doc);
	}

	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	private IICLdapData entry(String key) {
		return (IICLdapData) doc.get(key);
	}

	private void age(String user, int mins) {
		// The 60000L makes the product a long, so 60 minutes backdates the entry by 3,600,000 ms.
		entry(user).setTheTimestamp(new Date(System.currentTimeMillis() - mins * 60000L));
	}

	private ArrayList<String> masterList() {
		return entry(MASTER_KEY).getTheGroups();
	}

	@Test
	public void saveLdapEntryCachesGroupsAndListsUser() throws Exception {
		lookup.saveLdapEntry("alice", list("admins", "users"));
		assertEquals("alice", entry("alice").getUserName());
		assertEquals(list("admins", "users"), entry("alice").getTheGroups());
		assertEquals(list("alice"), masterList());
	}

	@Test
	public void secondSaveKeepsUserOnceAndLast() throws Exception {
		lookup.saveLdapEntry("alice", list("users"));
		lookup.saveLdapEntry("bob", list("users"));
		lookup.saveLdapEntry("alice", list("admins"));
		// Saving alice a second time moves her to the end of the list rather than adding a
		// duplicate, so the order becomes bob, alice.
		assertEquals(list("bob", "alice"), masterList());
		assertEquals(list("admins"), entry("alice").getTheGroups());
	}

	@Test
	public void getDataForUserReturnsCachedGroups() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		assertEquals(list("admins"), lookup.getDataForUser("alice", 30));
		assertNull(lookup.getDataForUser("nobody", 30));
	}

	@Test
	public void getDataForUserExpiresOldEntryUnlessMinsNotPositive() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		lookup.saveLdapEntry("bob", list("users"));
		age("alice", 60);
		age("bob", 60);
		// A limit of 0 disables expiry, so bob's entry is returned even though it is 60 minutes
		// old.
		assertEquals(list("users"), lookup.getDataForUser("bob", 0));
		assertNull(lookup.getDataForUser("alice", 30));
		assertNull(doc.get("alice"));
		assertEquals(list("bob"), masterList());
	}

	@Test
	public void sweepReturnsOldestTimestamp() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		lookup.saveLdapEntry("bob", list("users"));
		age("alice", 10);
		// Alice is aged 10 minutes, which is inside the 30-minute limit, so nothing expires and
		// her timestamp is returned as the oldest.
		assertEquals(entry("alice").getTheTimestamp(), lookup.getTheClosestTimeout(false, 30, null));
	}

	@Test
	public void sweepMovesExpiredUsersIntoGivenListAndRemovesThem() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		lookup.saveLdapEntry("bob", list("users"));
		age("alice", 60);
		IICLdapData alice = entry("alice");
		ArrayList<IICLdapData> expired = new ArrayList<IICLdapData>();
		// Alice's timestamp is still returned even though her entry is expired and moved into the
		// given list.
		assertEquals(alice.getTheTimestamp(), lookup.getTheClosestTimeout(false, 30, expired));
		assertEquals(Arrays.asList(alice), expired);
		assertNull(doc.get("alice"));
		assertEquals(list("bob"), masterList());
	}

	@Test
	public void sweepWithoutListStillRemovesExpiredAndMissingUsers() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		lookup.saveLdapEntry("bob", list("users"));
		lookup.saveLdapEntry("carol", list("users"));
		// Deleting alice's entry directly leaves her name in the master list, and the sweep drops
		// that dangling name along with the expired bob.
		doc.remove("alice");
		age("bob", 60);
		lookup.getTheClosestTimeout(true, 30, null);
		assertNull(doc.get("bob"));
		assertEquals(list("carol"), masterList());
	}

	@Test
	public void sweepReturnsNullWithoutMasterEntry() throws Exception {
		assertNull(lookup.getTheClosestTimeout(false, 30, null));
	}

	@Test
	public void writeOutAllEntriesReturnsListedEntries() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		assertEquals(Arrays.asList(entry("alice")), lookup.writeOutAllEntriesInCache(false));
	}

	@Test
	public void writeOutAllEntriesAddsUnlistedEntriesOnlyWithDebug() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		IICLdapData stray = new IICLdapData();
		stray.setTheGroups(list("guests"));
		doc.put("stray", stray);
		ArrayList<IICLdapData> all = lookup.writeOutAllEntriesInCache(true);
		// The three entries are alice, the stray entry and the master entry itself.
		assertEquals(3, all.size());
		assertTrue(all.contains(stray) && all.contains(entry(MASTER_KEY)));
		assertEquals(Arrays.asList(entry("alice")), lookup.writeOutAllEntriesInCache(false));
	}

	@Test
	public void toStringRendersEntryAsXml() throws Exception {
		lookup.saveLdapEntry("alice", list("admins"));
		String text = entry("alice").toString();
		assertTrue(text.contains("<userName>alice</userName>"));
		assertTrue(text.contains("<group>admins</group>"));
		// The timestamp is rendered through Date.toString.
		assertTrue(text.contains("<timestamp>" + entry("alice").getTheTimestamp() + "</timestamp>"));
	}
}
