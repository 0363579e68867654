/*
 * Keeps local data in one SQLite file with three tables: the signed-in account, Weibo tokens keyed
 * by uid, and the user's tags. upDateAccout keeps the account table to at most one row, which
 * getAccount then reads. The tags are added one at a time, listed in the order they were added,
 * and cleared all together.
 */
package com.ralrelix.octopus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store: the signed-in account (one row), Weibo tokens and my tags.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		// Version 1; onUpgrade does nothing, so changing the schema needs a new version number and
		// code there.
		super(context, "octopus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The account table has no key, so the one-row rule rests on upDateAccout deleting all
		// rows before it inserts.
		db.execSQL("create table account(uid text, uuid text, name text, avatar_url text, email text, password text, bind_type integer, state integer)");
		// uid is the key, so insertSina's replace overwrites the token stored for the same uid.
		db.execSQL("create table sina(uid text primary key, token text, expires_in text)");
		// name is the key, so addTag ignores a name that is already stored.
		db.execSQL("create table tag(name text primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Replaces the signed-in account.
	 */
	public void upDateAccout(String uid, String uuid, String name, String avatar_url, String email, String password, int bind_type, int state) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("uuid", uuid);
		values.put("name", name);
		values.put("avatar_url", avatar_url);
		values.put("email", email);
		values.put("password", password);
		values.put("bind_type", bind_type);
		values.put("state", state);
		// The delete and the insert share one transaction, so no reader sees an empty table
		// between them.
		db.beginTransaction();
		db.delete("account", null, null);
		db.insert("account", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The signed-in account as {uid, name}, or null when nobody is signed in.
	 */
	public String[] getAccount() {
		Cursor c = getReadableDatabase().query("account", new String[] { "uid", "name" }, null, null, null, null, null);
		// Takes the first row, which is the only one while upDateAccout is the only writer.
		String[] account = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		c.close();
		return account;
	}

	public void insertSina(String uid, String token, String expires_in) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("token", token);
		values.put("expires_in", expires_in);
		getWritableDatabase().replace("sina", null, values);
	}

	public void addTag(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		getWritableDatabase().insertWithOnConflict("tag", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void delAll() {
		// Clears only the tag table; the account and sina rows stay.
		getWritableDatabase().delete("tag", null, null);
	}

	public List<String> getTags() {
		List<String> tags = new ArrayList<String>();
		// Ordered by rowid, so tags come back in the order they were first added.
		Cursor c = getReadableDatabase().query("tag", new String[] { "name" }, null, null, null, null, "rowid");
		while (c.moveToNext()) {
			tags.add(c.getString(0));
		}
		c.close();
		return tags;
	}
}
