/*
 * Persistent ORMLite entry in a tree of regions and stations. parentId and level place each row in
 * the tree, and id and code identify it. The other columns hold a station's phone, address,
 * position, hours, route and class.
 */
package com.garririx.ticketing.domain.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 站点和区域
 * 
 * 
 */
public class RegionStation extends BaseModel implements Serializable {

	private static final long serialVersionUID = -2775141820542204674L;
	public static String COLUMN_UID = "uid";
	public static String COLUMN_ID = "id";
	public static String COLUMN_CODE = "code";
	public static String COLUMN_PARENT_ID = "parentId";
	public static String COLUMN_LEVEL = "level";
	public static String COLUMN_IS_DEL = "is_del";
	
	/**
	 * Local generated key, separate from id, which is the value parentId refers to.
	 */
	@DatabaseField(generatedId = true)
	public int uid;

	@DatabaseField
	public int id;

	/**
	 * 名称
	 */
	@DatabaseField
	public String name = "";

	/**
	 * 区域编码
	 */
	@DatabaseField
	public String code = "";

	/**
	 * 区域编码前5位
	 */
	@DatabaseField
	public String regionCode = "";

	/**
	 * 区域父ID
	 */
	@DatabaseField
	public int parentId;

	/**
	 * 层级
	 */
	@DatabaseField
	public int level;

	/**
	 * 拼音首字母
	 */
	@DatabaseField
	public String pinyinFirstChar;

	/**
	 * 站电话
	 */
	@DatabaseField
	public String station_tel;

	/**
	 * 地址
	 */
	@DatabaseField
	public String station_address;

	/**
	 * 经纬度
	 */
	@DatabaseField
	public String station_latitude_longitude;

	/**
	 * 工作时间
	 */
	@DatabaseField
	public String working_time;

	/**
	 * 所在路线
	 */
	@DatabaseField
	public String station_bus_way;
	
	/**
	 * 级别
	 */
	@DatabaseField
	public String stationClass;

	@DatabaseField
	public int is_del;
	
	public String webServiceUrl;
	
	/**
	 * Equality rests only on id. For example, rows with uid 3 and uid 9 that both hold id 42 count
	 * as equal, even if their names differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RegionStation) {
			RegionStation f = (RegionStation) o;
			return (this.id == f.id);
		}
		return false;
	}
}
