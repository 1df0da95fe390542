/*
 * Persistent ORMLite record for a contact of a user. Rows that share one passengerId form the list
 * that PassengerRepositoryImpl loads and clears together. A single row is found by id, while uid
 * is the local generated key.
 */
package com.garririx.ticketing.domain.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Passenger extends BaseModel implements Serializable {

	public static final long serialVersionUID = -2775141820542204674L;

	public static final int CARD_TYPE_CI = 0;
	public static String COLUMN_UID = "uid";
	public static String COLUMN_ID = "id";
	public static String COLUMN_PARENT_ID = "parentId";
	public static String COLUMN_LEVEL = "level";
	public static String COLUMN_IS_DEL = "is_del";
	public static String COLUMN_PASSENGER_ID = "passengerId";
	
	/**
	 * createOrUpdate and delete in the repository match rows by this generated key, not by id.
	 */
	@DatabaseField(generatedId = true)
	public int uid;
	
	@DatabaseField
	public Integer id;
	
	@DatabaseField
	public Integer passengerId;
	
	@DatabaseField
	public Integer isDefault;
	
	@DatabaseField
	public String card;
	
	@DatabaseField
	public Integer cardType=CARD_TYPE_CI;

	@DatabaseField
	public String createTime;

	@DatabaseField
	public String updateTime;

	@DatabaseField
	public String linkePhone;

	@DatabaseField
	public String name;

	/**
	 * Only id is compared. Two passengers whose id is null therefore count as equal, whatever
	 * their uid, name or card.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Passenger) {
			Passenger f = (Passenger) o;
			return (this.id == null ? f.id == null : this.id.equals(f.id));
		}
		return false;
	}
}
