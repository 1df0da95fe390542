/*
 * Persistent ORMLite record of when one kind of data was last synced. It is looked up by a type
 * code plus up to three extend strings, and the COLUMN_ constants name the columns used in those
 * queries.
 */
package com.garririx.ticketing.domain.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class DataSyncRecord extends BaseModel {
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_EXTEND1 = "extend1";
	public static final String COLUMN_EXTEND2 = "extend2";
	public static final String COLUMN_EXTEND3 = "extend3";
	public static final String COLUMN_TYPE = "type";

	/**
	 * These are the values stored in type. getSyncTime always filters on this column first.
	 */
	public static final int TYPE_GET_ORIGIN_REGION_STATION = 1;
	public static final int TYPE_GET_DEST_REGION_STATION = 2;
	public static final int TYPE_GET_PASSENGER = 3;

	@DatabaseField(generatedId = true)
	public int uid;

	@DatabaseField
	public Date syncDate;

	@DatabaseField
	public String extend1;

	@DatabaseField
	public String extend2;
	@DatabaseField
	public String extend3;

	@DatabaseField
	public int type;

	@DatabaseField
	public boolean isExcuted;
}
