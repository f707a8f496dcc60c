package com.telnetro.providers.contacts;

/**
 * One e-mail address of a contact.
 */
public class ESContactEmail {
	
	private String _email;
	
	public ESContactEmail(String email) {
		_email = email;
	}
	
	public String getEmail() {
		return _email;
	}
}
