package com.obtatec.cloud.gpe;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obtatec.cloud.gpe.constants.Providers;
import com.obtatec.cloud.gpe.constants.Providers.Column;

/**
 * Stand-in for the push service's settings provider, which lives in another app and can't be had
 * here. It keeps the table pushapp in an in-memory SQLite database and notifies the uri on every
 * change, so that the SDK's ContentObserver hears it.
 */
public class NotifyPushProvider extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + Providers.DB_TABLE + " ("
				+ Column._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Column.PACKAGE + " TEXT UNIQUE, "
				+ Column.SWITCH + " INTEGER DEFAULT 1, "
				+ Column.IS_DIALOG_SHOWED + " INTEGER DEFAULT 0, "
				+ Column.SEEN + " INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(Providers.DB_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(Providers.DB_TABLE, null, values);
		if (id < 0) {
			return null;
		}
		notifyChange(uri, 1);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return notifyChange(uri, mDb.update(Providers.DB_TABLE, values, selection, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return notifyChange(uri, mDb.delete(Providers.DB_TABLE, selection, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private int notifyChange(Uri uri, int rows) {
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rows;
	}
}
