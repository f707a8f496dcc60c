package com.telnetro.providers.contacts;

import java.util.ArrayList;

/**
 * A contact of the contacts provider, with its e-mail addresses.
 */
public class ESContact {
	
	public String name;
	
	private ArrayList<ESContactEmail> _emails = new ArrayList<ESContactEmail>();
	
	public boolean hasEmails() {
		return _emails.size() > 0;
	}
	
	/**
	 * The contact's addresses; never null.
	 * 
	 * @return ArrayList<ESContactEmail>
	 */
	public ArrayList<ESContactEmail> getEmails() {
		return _emails;
	}
}
