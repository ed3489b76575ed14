/*
 * Models one section row and moves it between the server's JSON, a SQLite table and Android's
 * insert APIs. The JSON constructor fills fields from a list item, bind(InsertHelper, int[]) or
 * bind() writes them out, and the Cursor constructor reads them back. The Cursor constructor,
 * db_select_fields, db_insert_fields and bind(InsertHelper, int[]) all rely on the same
 * sixteen-column order, so a column added or moved must change in all of them together. Dates are
 * stored as epoch milliseconds, colors as packed ints and infographie as 0 or 1.
 */
package fr.sysato.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;

import com.zenrevan.mobileyes.utils.Content;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Rubriques extends Content implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Evaluates to 0 ms, since 0 × 60 × 1000 = 0.
	 */
	public final static long TimeCache = 0L * 60L * 1000L;
	public final static long IdContentDef = 336L;
	public final static long IdClientApp = 711L;


	public final static String table_name = "RUBRIQUES";

	/**
	 * Sixteen names, in the same order as db_select_fields and the Cursor constructor;
	 * getBindIndexsForInsert turns each name into a column index at the same position.
	 */
	public final static String[] db_insert_fields = { "id",
			"date_create", "date_update", "idx",
			"name", "url_abonne", "url_non_abonne",
			"icon", "color_normal", "color_selected",
			"color", "infographie", "smart_android_banner_pageid",
			"smart_android_swipe_pageid",
			"xiti_chapter",
			"xiti_page"
		 };

	public final static String db_select_fields = "id,date_create,date_update,idx,name,url_abonne,url_non_abonne,icon,"
		+ "color_normal,color_selected,color,infographie,smart_android_banner_pageid,"
		+ "smart_android_swipe_pageid,xiti_chapter,xiti_page";
	/**
	 * SQLite does not enforce the declared VARCHAR lengths.
	 */
	public final static String db_create_fields = "id INT64 PRIMARY KEY,"
		+ "date_create INT64,"
		+ "date_update INT64,"
		+ "idx INTEGER,"
		+ "name VARCHAR(512),"
		+ "url_abonne VARCHAR(512),"
		+ "url_non_abonne VARCHAR(512),"
		+ "icon VARCHAR(512),"
		+ "color_normal INT,"
		+ "color_selected INT,"
		+ "color INT,"
		+ "infographie SMALLINT,"
		+ "smart_android_banner_pageid VARCHAR(6),"
		+ "smart_android_swipe_pageid VARCHAR(6),"
		+ "xiti_chapter VARCHAR(6),"
		+ "xiti_page VARCHAR(6)";

	public final static String[] db_indexs = { "id" };
	
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public Rubriques(){}
	/**
	 * Reads columns by position, so the cursor must come from a query that selects
	 * db_select_fields in that order.
	 */
	public Rubriques(Cursor c) {

		int i = 0;

		this.id = c.getLong(i++);
		this.date_create = new Date(c.getLong(i++));
		this.date_update = new Date(c.getLong(i++));
		this.idx = c.getInt(i++);
		this.name = c.getString(i++);
		this.url_abonne = c.getString(i++);
		this.url_non_abonne = c.getString(i++);
		this.icon = c.getString(i++);
		this.color_normal = c.getInt(i++);
		this.color_selected = c.getInt(i++);
		this.color = c.getInt(i++);
		// Only a stored 1 becomes true; any other value, including 0, becomes false.
		this.infographie = (c.getInt(i++) == 1) ? true : false;
		this.smart_android_banner_pageid = c.getString(i++);
		this.smart_android_swipe_pageid = c.getString(i++);
		this.xiti_chapter = c.getString(i++);
		this.xiti_page = c.getString(i++);
	}

	public long id;
	public Date date_create;
	public Date date_update;
	public int idx;
	public String name;
	public String url_abonne;
	public String url_non_abonne;
	public String icon;
	public int color_normal;
	public int color_selected;
	public int color;
	public boolean infographie;
	public String smart_android_banner_pageid;
	public String smart_android_swipe_pageid;
	public String xiti_chapter;
	public String xiti_page;

	/**
	 * Ignores T and always builds a Rubriques from the cursor's current row.
	 */
	public <T extends Content> Rubriques factory(Cursor c) {
		return new Rubriques(c);
	}

	@Override
	public void bind(DatabaseUtils.InsertHelper ih, int[] i) {
		int j = 0;

		ih.bind(i[j++], this.id);

		// Each column keeps its fixed slot: the index advances even when the value is skipped
		if (this.date_create != null) {
			ih.bind(i[j], this.date_create.getTime());
		}
		j++;
		if (this.date_update != null) {
			ih.bind(i[j], this.date_update.getTime());
		}
		j++;
		if (this.idx != 0) {
			ih.bind(i[j], this.idx);
		}
		j++;
		if (this.name != null) {
			ih.bind(i[j], this.name);
		}
		j++;
		if (this.url_abonne != null) {
			ih.bind(i[j], this.url_abonne);
		}
		j++;
		if (this.url_non_abonne != null) {
			ih.bind(i[j], this.url_non_abonne);
		}
		j++;
		if (this.icon != null) {
			ih.bind(i[j], this.icon);
		}
		j++;
		ih.bind(i[j++], this.color_normal);
		ih.bind(i[j++], this.color_selected);
		ih.bind(i[j++], this.color);
		ih.bind(i[j++], this.infographie);
		if (this.smart_android_banner_pageid != null) {
			ih.bind(i[j], this.smart_android_banner_pageid);
		}
		j++;
		if (this.smart_android_swipe_pageid != null) {
			ih.bind(i[j], this.smart_android_swipe_pageid);
		}
		j++;
		if (this.xiti_chapter != null) {
			ih.bind(i[j], this.xiti_chapter);
		}
		j++;
		if (this.xiti_page!= null) {
			ih.bind(i[j], this.xiti_page);
		}
	}

	@Override
	public ContentValues bind() {

		ContentValues p = new ContentValues();

		if (this.id != 0) {
			p.put("id", this.id);
		}
		if (this.date_create != null) {
			p.put("date_create", this.date_create.getTime());
		}
		if (this.date_update != null) {
			p.put("date_update", this.date_update.getTime());
		}
		if (this.idx != 0) {
			p.put("idx", this.idx);
		}
		if (this.name != null) {
			p.put("name", this.name);
		}
		if (this.url_abonne != null) {
			p.put("url_abonne", this.url_abonne);
		}
		if (this.url_non_abonne != null) {
			p.put("url_non_abonne", this.url_non_abonne);
		}
		if (this.icon != null) {
			p.put("icon", this.icon);
		}
		p.put("color_normal", this.color_normal);
		p.put("color_selected", this.color_selected);
		p.put("color", this.color);
		p.put("infographie", this.infographie);
		if (this.smart_android_banner_pageid != null) {
			p.put("smart_android_banner_pageid", this.smart_android_banner_pageid);
		}
		if (this.smart_android_swipe_pageid != null) {
			p.put("smart_android_swipe_pageid", this.smart_android_swipe_pageid);
		}
		if (this.xiti_chapter != null) {
			p.put("xiti_chapter", this.xiti_chapter);
		}
		if (this.xiti_page!= null) {
			p.put("xiti_page", this.xiti_page);
		}

		return p;
	}

	@Override
	public String getDb_create_fields() {
		return db_create_fields;
	}

	@Override
	public String getDb_select_fields() {
		return db_select_fields;
	}

	@Override
	public String[] getDb_insert_fields() {
		return db_insert_fields;
	}

	@Override
	public String[] getDb_indexs() {
		return db_indexs;
	}

	@Override
	public String getTableName() {
		return table_name;
	}

	@Override
	public int[] getBindIndexsForInsert(DatabaseUtils.InsertHelper ih) {
		int[] out = new int[db_insert_fields.length];

		for (int i = 0; i < out.length; i++) {
			out[i] = ih.getColumnIndex(db_insert_fields[i]);
		}

		return out;
	}

	/**
	 * Returns null when the response is not a valid JSON object; otherwise returns the list, which
	 * may be empty.
	 */
	public static List<Rubriques> parse(String response) {
		List<Rubriques> out = null;
		try {
			JSONObject jObject = new JSONObject(response);
			out = ParseJSON(jObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public static List<Rubriques> ParseJSON(JSONObject jObject) {
		return ParseJSON(jObject, "list");
	}

	/**
	 * A missing or JSON-null key gives an empty list. Because the catch sits outside the loop, an
	 * error on one item stops parsing but keeps the items already added.
	 */
	public static List<Rubriques> ParseJSON(JSONObject jObject, String items) {
		List<Rubriques> out = new ArrayList<Rubriques>();
		try {
			if (!jObject.isNull(items)) {
				JSONArray list = jObject.getJSONArray(items);

				for (int i = 0; i < list.length(); i++) {
					JSONObject jsonbjet = list.getJSONObject(i);
					
					Rubriques item = new Rubriques(jsonbjet);
					
					out.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return out;
	}
	
	/**
	 * Each key is optional and an absent key keeps the field's default. A date that fails to parse
	 * is logged and left null while parsing goes on. Any other exception, such as an invalid color
	 * string, skips every field after it. For example, a bad color_normal leaves color_selected
	 * through xiti_page unset.
	 */
	public Rubriques(JSONObject jsonitem) {
		
		try {
			if (jsonitem.has("id")) { this.id = jsonitem.getLong("id"); }
			if (jsonitem.has("date_create")) { 
				try {
					this.date_create = sdf.parse(jsonitem.getString("date_create"));
				} catch (ParseException e) {
					e.printStackTrace();
				} }
			if (jsonitem.has("date_update")) {
				try {
					this.date_update = sdf.parse(jsonitem.getString("date_update"));
				} catch (ParseException e) {
					e.printStackTrace();
				} }
			if (jsonitem.has("idx")) { this.idx = jsonitem.getInt("idx"); }
			if (jsonitem.has("name")) { this.name = jsonitem.getString("name"); }
			if (jsonitem.has("url_abonne")) { this.url_abonne = jsonitem.getString("url_abonne"); }
			if (jsonitem.has("url_non_abonne")) { this.url_non_abonne = jsonitem.getString("url_non_abonne"); }
			if (jsonitem.has("icon")) { this.icon = jsonitem.getString("icon"); }
			// parseColor accepts "#RRGGBB" or "#AARRGGBB"; "#FF0000" gives 0xFFFF0000 because the
			// missing alpha defaults to FF.
			if (jsonitem.has("color_normal")) { this.color_normal = Color.parseColor(jsonitem.getString("color_normal")); }
			if (jsonitem.has("color_selected")) { this.color_selected = Color.parseColor(jsonitem.getString("color_selected")); }
			if (jsonitem.has("color")) { this.color = Color.parseColor(jsonitem.getString("color")); }
			if (jsonitem.has("infographie")) { this.infographie = jsonitem.getBoolean("infographie"); }
			if (jsonitem.has("smart_android_banner_pageid")) { this.smart_android_banner_pageid = jsonitem.getString("smart_android_banner_pageid"); }
			if (jsonitem.has("smart_android_swipe_pageid")) { this.smart_android_swipe_pageid = jsonitem.getString("smart_android_swipe_pageid"); }
			if (jsonitem.has("xiti_chapter")) { this.xiti_chapter = jsonitem.getString("xiti_chapter"); }
			if (jsonitem.has("xiti_page")) { this.xiti_page = jsonitem.getString("xiti_page"); }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static final String VIDEOS_AND_DIAPORAMAS = "Vid\u00e9os & Diaporamas";
	/**
	 * Compares case-insensitively with a fixed label; a null name gives false.
	 */
	public boolean isVideoAndDiaporama() {
		return StringUtils.equalsIgnoreCase(this.name, VIDEOS_AND_DIAPORAMAS);
	}
}
