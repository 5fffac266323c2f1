// Stand-in for the device's contacts provider, registered by the host example for ContactsContract's
// authority: contacts with one phone number each, in an in-memory database, answering the contacts
// query and the phone numbers query of one contact.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
		return true;
	}

	/** Adds a contact of Contacts.DISPLAY_NAME with the phone number Phone.NUMBER. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting on Contacts.CONTENT_URI adds a contact and its number here; Android's contacts
		// provider refuses this and creates contacts from raw contacts instead.
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
		contact.put(Contacts.HAS_PHONE_NUMBER, 1);
		long id = db.insert("contacts", null, contact);
		ContentValues phone = new ContentValues();
		phone.put(Phone.CONTACT_ID, id);
		phone.put(Phone.NUMBER, values.getAsString(Phone.NUMBER));
		db.insert("phones", null, phone);
		return Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(id));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any URI other than Phone.CONTENT_URI reads the contacts table, and only the stored
		// columns exist, unlike Android's provider.
		String table = uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
