package com.ibm.frameworks.industrial.userlookup;

import com.ibm.websphere.cache.DistributedObjectCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.naming.InitialContext;

/**
 * This class focuses on all of the caching needs and handles all actions using the websphere cache.
 * This class is SiscoHttp specific where the {@link #specialCacheLookupKey} is used.
 * See the property setting {@value #specialCacheLookupKey}
 *
 */
public class SiscoUserLookupCache implements Serializable {
	
	private static final long serialVersionUID = -6030279897483612437L;

	private static SiscoUserLookupCache idefault = null;
	
    private static final String userIDCache = "service/cache/IICUserIDCache";
    private static final String specialCacheLookupKey = "IICSpecialLDAPLookupKeyForCacheTimeout";


    /**
     *  Get the default instance of this class.
     */
    public static SiscoUserLookupCache getDefault() {
        if(idefault == null) {
            idefault = new SiscoUserLookupCache();
        }
        return idefault;
    }
    
    /**
     * Use this method to get the closest time out of the user data that are stored in the cache.
     * If a Date object is returned - that is the oldest date.
     * If no Date object is returned - that means nothing is in the cache
     * also - anything that is more than {@code timeOutMins} will be removed from the cache and placed into
     * the {@code expiredUsers} list.
     * 
     * @param expiredUsers - if null a local list is used instead
     * @throws Exception
     */
    public Date getTheClosestTimeout(boolean debugOn, int timeOutMins, 
    		ArrayList<IICLdapData> expiredUsers) throws Exception {
    	InitialContext ic = null;
        DistributedObjectCache doc = null;
        Date dte = null;
        // Locking on the shared string constant serializes every change to the master user list
        // across all instances in this JVM.
        synchronized(specialCacheLookupKey) {
	        try { 
	        	// lookup the istance of the cache from the service
	            ic = new InitialContext();
	            doc = (DistributedObjectCache) ic.lookup(userIDCache);
	            
	            if(doc != null) {
	            	// grab the special cache lookup key as this contains the list of all valid users
	            	IICLdapData data = (IICLdapData) doc.get(specialCacheLookupKey);
	            	// if no object or if no user id were found - bail
	            	if(data != null && data.getTheGroups() != null) {
	            		// this list will hold the user id's of users that are to be removed since there is no data in the cache
	            		ArrayList<String> deleteUsers = new ArrayList<String>();
	            		// With no caller list, a local one is used so expired users are still
	            		// removed from the master list and the cache.
	            		if(expiredUsers == null) {
	            			expiredUsers = new ArrayList<IICLdapData>();
	            		}
	            		// the flag for debugging
	            		if(debugOn) {
	            			System.out.println("SiscoUserLookupCache.getTheClosestTimeout specialCacheLookupKey found.");
	            		}
	            		// iterate throught the list of userid
	            		for(String aKey : data.getTheGroups()) {
	            			// lookup the user data from the cache
	            			IICLdapData userData = (IICLdapData) doc.get(aKey);
	            			// if the object or its time stamp is missing
	            			if(userData == null || userData.getTheTimestamp() == null) {
	            				// nothing was found add it to the list of user id's to be removed
	            				if(debugOn) {
	                    			System.out.println("SiscoUserLookupCache.getTheClosestTimeout user " + aKey +
	                    					" no object found in cache");
	                    		}
	            				deleteUsers.add(aKey);
	            			} else {
	            				// if the date of the user is before or null
	            				if(dte == null || userData.getTheTimestamp().before(dte)) {
	            					// assign the returned date to this
	                    			dte = userData.getTheTimestamp(); 		
	                    		}
	            				if(debugOn) {
	                    			System.out.println("SiscoUserLookupCache.getTheClosestTimeout user " + aKey 
	                    					+ " timestamp: " + userData.getTheTimestamp().toString());
	                    		}
	            				// if the time on this user data is within the provided time out mins
	            				// the remaining keys were added later, so they are not expired either
	            				if(userData.getTheTimestamp().getTime() >= System.currentTimeMillis() - (60000 * timeOutMins)) {
	            					// not expired - lets break out as we have found the oldest one
	            					break;
	            				} else {
	            					// this is greater then the time out 
	            					// add this user to the list of expired users
	            					expiredUsers.add(userData);
	            				}
	            				
	            			}
            			}
	            		// this is done outside of the loop so you dont get a concurrent modification error
	            		// as be both looping through the list AND updating the list
	            		for(String aKey : deleteUsers) {
	            			data.getTheGroups().remove(aKey);
	            			// remove the key from the cache
	            			doc.remove(aKey);
	            		}
	            		// This also walks any entries the caller already had in expiredUsers, not
	            		// just the ones added here.
	            		for(IICLdapData expdata : expiredUsers) {
	            			data.getTheGroups().remove(expdata.getUserName());
	            			doc.remove(expdata.getUserName());
	            		}
	            	} else {
	            		if(debugOn) {
	            			System.out.println("SiscoUserLookupCache.getTheClosestTimeout specialCacheLookupKey not found or empty group list.");
	            		}
	            	}
	            }
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	throw e;
	        } finally {
	        	if(ic != null) ic.close();
	        }
        }
        // Null when the master entry is missing, has no list, or every listed user had no cached
        // data.
        return dte;
    }
    
    /**
     * This will iterate through the list of all keys in the cache and return a list of objects that were found
     * 
     * @throws Exception
     */
    public ArrayList<IICLdapData> writeOutAllEntriesInCache(boolean debugOn) throws Exception {
    	InitialContext ic = null;
        DistributedObjectCache doc = null;
        ArrayList<IICLdapData> rsltLst = new ArrayList<IICLdapData>();
        ArrayList<String> removeKeys = null;
        ArrayList<String> foundKeys = new ArrayList<String>();
        synchronized(specialCacheLookupKey) {
	        try {
	            ic = new InitialContext();
	            doc = (DistributedObjectCache) ic.lookup(userIDCache);
	            
	            if(doc != null) {
	            	// this is the primary list of all userid's created
	            	IICLdapData data = (IICLdapData) doc.get(specialCacheLookupKey);
	                if(data != null && data.getTheGroups() != null) {
	                	// iterate through all of the user id's
	                	for(String aKey : data.getTheGroups()) {
	                		// get the user data
	                		IICLdapData userData = (IICLdapData) doc.get(aKey);
	                		// did it exist
	                		if(userData == null || userData.getTheTimestamp() == null) {
	                			// Stays null until the first missing key, so the report loop below
	                			// is skipped when nothing is missing.
	                			if(removeKeys == null)
	                				removeKeys = new ArrayList<String>();
	                			// no add the key to the list that is no longer in the hashtable
	                			removeKeys.add(aKey);
	                		} else {
	                			// the user data was found append it to the result list
	                			rsltLst.add(userData);
	                			// add the key to this list - this list will be used to check all keys in the cache
	                			foundKeys.add(aKey);
	                			if(debugOn) {
	                				System.out.println("Entry is found: " + aKey +
	                						" timestamp: " + userData.getTheTimestamp().toString());
	                			}
	                		}
	                	}
	                	// were any keys missing from the cache
	                	if(removeKeys != null) {
	                		// loop through and just write to stdout whats not in the hashtable
	                		for(String aKey : removeKeys) {
	                			if(debugOn) {
	                    			System.out.println("Key for which no entry is found: " +
	                    						aKey);
	                    		}
	                		}
	                	}
	                }
	                // now this was iterated checking all of the keys now iterate through the keys in the
	                // the hashtable
	                Iterator iter = doc.keySet().iterator();
	                while(iter.hasNext()) {
	                	String aKey = iter.next().toString();
	                	// make sure the key was not found in the original special list
	                	if(!foundKeys.contains(aKey)) { 
	                		// Entries missing from the master list are added to the result only
	                		// when debugging is on.
	                		if(debugOn) {
		                		IICLdapData userData = (IICLdapData) doc.get(aKey);
		                		rsltLst.add(userData);
		                		System.out.println("Entry was not found in keylist but in hashtable: " + aKey 
		                				+ " timeout: " + userData.getTheTimestamp().toString());
	                		}
	                	}
	                }
	            }
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	throw e;
	        } finally {
	        	if(ic != null) ic.close();
	        }
        }
        return rsltLst;
    }
    
    /**
     * This will save the userName and the value to a cached hash table. The key is the username and the 
     * value will be the data
     * @param userName - the key used for all data lookups
     * @param data - this is the value in which what will be returned
     * @throws Exception
     */
    public void saveLdapEntry(String userName, ArrayList<String> data) throws Exception {
    	
    	InitialContext ic = null;
        DistributedObjectCache doc = null;
        try { 
            ic = new InitialContext();
            doc = (DistributedObjectCache) ic.lookup(userIDCache);
            
            if(doc != null) {
            	IICLdapData theData = new IICLdapData();
            	theData.setTheGroups(data);
            	theData.setUserName(userName);
            	// also - add this key to the cache as it is used to lookup data. However
            	// all keys must be added to the master list and cleaned up from every
            	// failed attempt. Thus we will keep a master cache for the verbose one
            	/**
            	 *                   
            	 * <cache-entry name="<key>" cache-name="service/cache/IICUserIDCache" share-policy="not-shared" push-pull="none" priority="1"/> 
            	 */
            	synchronized(specialCacheLookupKey) {
            		// The previous entry is dropped first so the new entry, with a fresh timestamp,
            		// fully replaces it.
            		doc.remove(userName);
            		doc.put(userName, theData);
            		// The entry and the master list are changed under the same lock used by the
            		// cleanup methods.
            		IICLdapData specialKeyData = (IICLdapData) doc.get(specialCacheLookupKey);
            		if(specialKeyData != null) {
            			// get list of user id's and check to make sure its not there
            			// if so remove it just to make sure there are no duplicates in it.
            			// there is little to no risk in removing all keys and re adding them but
            			// extra steps don't matter here, just best practice will do!
            			while(specialKeyData.getTheGroups().remove(userName)) {}
            			specialKeyData.getTheGroups().add(userName);
            			// The master entry's timestamp follows the most recent save.
            			specialKeyData.setTheTimestamp(theData.getTheTimestamp());
            		} else {
            			// First save: the master entry is created with a one-name list and stored
            			// under the special key.
            			specialKeyData = new IICLdapData();
            			specialKeyData.setTheGroups(new ArrayList<String>());
            			specialKeyData.getTheGroups().add(userName);
            			specialKeyData.setTheTimestamp(theData.getTheTimestamp());
            			doc.put(specialCacheLookupKey, specialKeyData);
            		}
            	}
            }
        } catch (Exception e) {
	          e.printStackTrace();
	          throw e;
        } finally {
        	if(ic != null) ic.close();
        }
    }
    
    /**
     * Returns the list of approved groups cached for the username provided, or null if there is
     * no entry or the entry is older than {@code mins} minutes (it is then removed from the cache).
     * If {@code mins} is not positive the entry never expires.
     * 
     * @throws Exception
     */
    public ArrayList<String> getDataForUser(String userName, int mins) 
    		throws Exception {
    	InitialContext ic = null;
        DistributedObjectCache doc = null;
        ArrayList<String> theData = null;
        try { 
            ic = new InitialContext();
            doc = (DistributedObjectCache) ic.lookup(userIDCache);
            
            if(doc != null) {
                IICLdapData data = (IICLdapData) doc.get(userName);
                if(data != null) {
                	// A zero or negative mins disables expiry and the cached groups are always
                	// returned.
                	if(mins > 0) {
	                	// this is the time stamp that the entry has to be greater then
	                	// to be valid. 
	                	long expireTime = System.currentTimeMillis() - (60000 * mins);
	                	// is this entry older then the stamp
	                	if(data.getTheTimestamp().getTime() < expireTime) {
	                		// The user entry and its master list name are removed under the lock, and only
	                		// if no save has replaced the entry since it was read.
	                		synchronized(specialCacheLookupKey) {
	                			if(doc.get(userName) == data) {
	                				doc.remove(userName);
	                				IICLdapData specialKeyData = (IICLdapData) doc.get(specialCacheLookupKey);
	                				if(specialKeyData != null) {
	                					// Clears every occurrence of the name, matching the duplicate
	                					// handling in saveLdapEntry.
	                					while(specialKeyData.getTheGroups().remove(userName)) {}
	                				}
	                			}
	                		}
	                	} else {
	                		theData = data.getTheGroups();
	                	}
                	} else {
                		theData = data.getTheGroups();
                	}
                }
            }
        } catch (Exception e) {
	          e.printStackTrace();
	          throw e;
        } finally {
        	if(ic != null) ic.close();
        }
        return theData;
    }
}
