package com.zenrevan.mobileyes.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import java.io.Serializable;

/**
 * Base of every model stored by DBManager and sent by MobilEyesManager. A model also declares the
 * static fields IdContentDef and IdClientApp, a public "id" field, a no-arg constructor and a
 * Cursor constructor, all read by reflection.
 */
public abstract class Content implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Binds the values in the slots given by getBindIndexsForInsert.
	 */
	public abstract void bind(DatabaseUtils.InsertHelper ih, int[] indexs);

	public abstract ContentValues bind();

	public abstract String getDb_create_fields();

	public abstract String getDb_select_fields();

	public abstract String[] getDb_insert_fields();

	public abstract String[] getDb_indexs();

	public abstract String getTableName();

	public abstract int[] getBindIndexsForInsert(DatabaseUtils.InsertHelper ih);
}
