package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric,
 * the app's host here, does not have. It is never declared in the app's manifest: the start and
 * the tests register it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts"), as a
 * device has its provider installed.
 *
 * The device's address book is the vCard file stubs/data/contacts.vcf (FN and EMAIL lines are
 * read), loaded into SQLite when the provider is created. It serves what the app's contacts reader
 * (com.telnetro.providers.contacts.ESContacts) reads: a query of data/emails
 * (ContactsContract.CommonDataKinds.Email.CONTENT_URI), one row per address with the columns
 * _id, contact_id, display_name (the contact's name), data1 (the address) and data4 (the
 * address's own display name, Email.DISPLAY_NAME: NULL, as for most addresses on a device; a vCard
 * has no such field). Nothing is written.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final String ADDRESS_BOOK = "stubs/data/contacts.vcf";

	private static final int EMAILS = 1;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT)");

		try {
			long contactId = 0;
			String name = null;
			for (String line : Files.readAllLines(Paths.get(ADDRESS_BOOK), StandardCharsets.UTF_8)) {
				// A property name may carry parameters (EMAIL;TYPE=WORK:...); the value follows the first colon.
				String key = line.replaceFirst("[;:].*", "").toUpperCase();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (line.equalsIgnoreCase("BEGIN:VCARD")) {
					contactId++;
					name = null;
				} else if (key.equals("FN")) {
					name = value;
				} else if (key.equals("EMAIL")) {
					_db.execSQL("INSERT INTO emails (contact_id, display_name, data1) VALUES (?, ?, ?)", new Object[] { contactId, name, value });
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("The address book " + ADDRESS_BOOK + " can't be read", e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (MATCHER.match(uri) != EMAILS) {
			throw new IllegalArgumentException("Unknown URI for query: " + uri);
		}
		return _db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The address book is read-only here: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The address book is read-only here: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The address book is read-only here: " + uri);
	}
}
