package com.telnetro.providers.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads contacts from the Android contacts provider (needs READ_CONTACTS). Safe to use off the UI
 * thread.
 */
public class ESContacts {
	
	private Context _context;
	
	public ESContacts(Context context) {
		_context = context;
	}
	
	/**
	 * Get all contacts that have an e-mail address, with their addresses, sorted by name. No
	 * provider (a null cursor) gives an empty list.
	 * 
	 * @return ArrayList<ESContact>, never null
	 */
	public ArrayList<ESContact> getContacts() {
		ArrayList<ESContact> contacts = new ArrayList<ESContact>();
		HashMap<Long, ESContact> byId = new HashMap<Long, ESContact>();
		
		String[] args = new String[] {
			ContactsContract.CommonDataKinds.Email.CONTACT_ID,  /* 0 */
			ContactsContract.Contacts.DISPLAY_NAME,  /* 1 */
			ContactsContract.CommonDataKinds.Email.ADDRESS,  /* 2 */
		};
		
		Cursor cursor = null;
		
		try {
			cursor = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, args, null, null, ContactsContract.Contacts.DISPLAY_NAME);
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// The provider gives one row per address; rows of one contact share its id.
					long id = cursor.getLong(0);
					ESContact contact = byId.get(id);
					
					if (contact == null) {
						contact = new ESContact();
						contact.name = cursor.getString(1);
						byId.put(id, contact);
						contacts.add(contact);
					}
					
					contact.getEmails().add(new ESContactEmail(cursor.getString(2)));
				}
				
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contacts;
	}
}
