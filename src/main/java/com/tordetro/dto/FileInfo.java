/*
 * An immutable row of the file manager's listing: compareTo sorts rows by name ignoring case, and
 * toString renders the row as a JSON object.
 */
package com.tordetro.dto;

import java.util.Date;

import org.json.simple.JSONObject;

/** A file of the file manager; the list is sorted by name, ignoring case. */
public class FileInfo implements Comparable<FileInfo> {

	private final String name;
	private final String id;
	private final Date date;
	private final boolean propsExists;
	private final Long size;

	public FileInfo(String name, String id, Date date, boolean propsExists, Long size) {
		this.name = name;
		this.id = id;
		this.date = date;
		this.propsExists = propsExists;
		this.size = size;
	}

	public String getName() { return name; }

	public String getId() { return id; }

	public Date getDate() { return date; }

	public boolean isPropsExists() { return propsExists; }

	public Long getSize() { return size; }

	@Override
	public int compareTo(FileInfo other) {
		// For example, "b.txt" and "A.txt" sort as "A.txt" then "b.txt". A null name on either
		// side throws NullPointerException.
		return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
	}

	/** JSON text, the date in epoch milliseconds. */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("id", id);
		// A missing date is written as JSON null rather than as 0.
		json.put("date", date != null ? date.getTime() : null);
		json.put("propsExists", propsExists);
		json.put("size", size);
		return json.toJSONString();
	}
}
