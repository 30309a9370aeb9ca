/*
 * Serves a test as a content provider under any authority. register creates one and installs it in
 * Robolectric's ContentResolver. query ignores its URI, projection, selection and sort order, and
 * each call builds a new MatrixCursor over all rows held. Nothing is ever inserted, updated or
 * deleted.
 */
package com.syvezo.user;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/** A device content provider the tests play (the SMS inbox, the gallery): every query gets its rows, newest first. */
public class FakeProvider extends ContentProvider {
	private final String[] columns;
	/**
	 * Index 0 holds the newest row. Each row must have the same number of values as columns, or
	 * MatrixCursor.addRow throws.
	 */
	private final List<Object[]> rows = new ArrayList<Object[]>();

	private FakeProvider(String[] columns) {
		this.columns = columns;
	}

	public static FakeProvider register(String authority, String... columns) {
		FakeProvider provider = new FakeProvider(columns);
		ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}

	public void add(Object... row) {
		rows.add(0, row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored; the returned id is one past the row count, so with two rows the URI
		// ends in /3.
		return ContentUris.withAppendedId(uri, rows.size() + 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
