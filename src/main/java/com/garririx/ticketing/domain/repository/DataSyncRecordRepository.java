package com.garririx.ticketing.domain.repository;

import com.garririx.ticketing.domain.model.DataSyncRecord;

import java.util.List;

/**
 * 数据同步记录访问类
 * 
 * 
 */
public interface DataSyncRecordRepository extends BaseRepository {
	/**
	 * 获取同步时间
	 */
	DataSyncRecord getSyncTime(int type, String... extend);

	/**
	 * 添加或更新同步时间
	 * 
	 * @param dst
	 */
	boolean addOrUpdateSyncTime(DataSyncRecord dst);

	/**
	 * 获取所有
	 */
	List<DataSyncRecord> getAll();

	/**
	 * 更新列表
	 */
	void updateList(List<DataSyncRecord> list);

	/**
	 * 清空
	 */
	boolean clear();
}
