package com.ibm.frameworks.industrial.userlookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The basic java object stored in the cache which contains the username, timestamp and the 
 * list of approved groups.
 *
 */




public class IICLdapData implements Serializable { 
	
	
	private static final long serialVersionUID = 4648715749763917955L;

	/**
	 * Set when the object is built, so a new entry is stamped with its creation time unless the
	 * setter replaces it.
	 */
	private Date theTimestamp = new Date();
	
	/**
	 * For the master-list entry this list holds user names rather than groups.
	 */
	private ArrayList<String> theGroups;
	
	private String userName = null;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n<IICLdapData>\n");
		sb.append("\t<userName>").append(getUserName()).append("</userName>\n");
		sb.append("\t<timestamp>").append(getTheTimestamp().toString()).append("</timestamp>\n");
		sb.append("\t<groups>\n");
		// Requires the group list to be set; toString on an entry whose list was never assigned
		// fails here.
		for(String aGroup : this.getTheGroups()) {
			sb.append("\t\t<group>").append(aGroup).append("</group>\n");
		}
		sb.append("\t</groups>\n");
		sb.append("</IICLdapData>\n");
		
		return sb.toString();
	}
	
	
	
	/**
	 * @return the theTimestamp
	 */
	public Date getTheTimestamp() {
		return theTimestamp;
	}



	/**
	 * @param theTimestamp the theTimestamp to set
	 */
	public void setTheTimestamp(Date theTimestamp) {
		this.theTimestamp = theTimestamp;
	}



	/**
	 * @return the theGroups
	 */
	public ArrayList<String> getTheGroups() {
		return theGroups;
	}



	/**
	 * @param theGroups the theGroups to set
	 */
	public void setTheGroups(ArrayList<String> theGroups) {
		this.theGroups = theGroups;
	}



	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}



	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
}
