/*
 * Reads contacts through ESContacts, first with no contacts provider registered, where it returns
 * an empty list, then with a test provider registered under ContactsContract.AUTHORITY. With that
 * provider's rows three contacts are expected in order, the first carrying more than one email
 * from separate rows.
 */
package com.telnetro.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ESContactsTest {

	private Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void noProviderMeansNoContacts() {
		assertTrue(new ESContacts(_context).getContacts().isEmpty());
	}

	@Test
	public void rowsOfOneContactShareItsEmails() {
		// Registering before ESContacts is built makes its queries reach this provider.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ArrayList<ESContact> contacts = new ESContacts(_context).getContacts();
		assertEquals(3, contacts.size());
		assertEquals("Anna de Vries", contacts.get(0).name);
		assertEquals("a.devries@work.example", contacts.get(0).getEmails().get(1).getEmail());
		assertEquals(1, contacts.get(1).getEmails().size());
	}
}
