package com.ibm.frameworks.industrial.userlookup;

import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.InitialContext;

/**
 * Runs every job of SiscoUserLookupCache against a fresh in-memory cache.
 * An argument user=group,group is saved; an argument without '=' is only looked up.
 */
public class UserLookupExample {

	public static void main(String[] args) throws Exception {
		// the application server's part: bind the cache where the code looks it up
		new InitialContext().rebind("service/cache/IICUserIDCache", new DistributedObjectCache());
		SiscoUserLookupCache cache = SiscoUserLookupCache.getDefault();
		// Saves run in their own loop first, so every lookup below sees all saves whatever the
		// argument order.
		for(String arg : args) {
			int eq = arg.indexOf('=');
			if(eq >= 0) {
				cache.saveLdapEntry(arg.substring(0, eq),
						new ArrayList<String>(Arrays.asList(arg.substring(eq + 1).split(","))));
			}
		}
		for(String arg : args) {
			// Without '=', the split gives the whole argument as the user name.
			String user = arg.split("=")[0];
			System.out.println("getDataForUser(" + user + ", 30): " + cache.getDataForUser(user, 30));
		}
		System.out.println("getTheClosestTimeout: " + cache.getTheClosestTimeout(true, 30, null));
		System.out.println("writeOutAllEntriesInCache: " + cache.writeOutAllEntriesInCache(true));
	}
}
