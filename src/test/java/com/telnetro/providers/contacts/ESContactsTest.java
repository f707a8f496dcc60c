package com.telnetro.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ESContactsTest {

	private Context _context = RuntimeEnvironment.getApplication();

	/**
	 * Throwaway address book for this test only, until the contacts provider stand-in lands.
	 */
	public static class Rows extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {1, "Jane Example", "jane@mail.example"});
			c.addRow(new Object[] {2, "Bob Example", "bob@mail.example"});
			c.addRow(new Object[] {1, "Jane Example", "jane@work.example"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void noProviderMeansNoContacts() {
		assertTrue(new ESContacts(_context).getContacts().isEmpty());
	}

	@Test
	public void rowsOfOneContactShareItsEmails() {
		Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
		ArrayList<ESContact> contacts = new ESContacts(_context).getContacts();
		assertEquals(2, contacts.size());
		assertEquals("Jane Example", contacts.get(0).name);
		assertEquals("jane@work.example", contacts.get(0).getEmails().get(1).getEmail());
		assertEquals(1, contacts.get(1).getEmails().size());
	}
}
