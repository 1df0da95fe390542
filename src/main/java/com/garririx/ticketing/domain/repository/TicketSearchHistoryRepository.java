package com.garririx.ticketing.domain.repository;

import com.garririx.ticketing.domain.model.TicketSearchHistory;

import java.util.List;

/**
 * 车票搜索历史访问类
 * 
 * 
 */
public interface TicketSearchHistoryRepository extends BaseRepository {

	/**
	 * 保存或跟新
	 * 
	 * @param tsh
	 */
	boolean save(TicketSearchHistory tsh);

	/**
	 * Newest searches of one user, at most limit rows.
	 */
	List<TicketSearchHistory> getList(int userId, long limit);

	/**
	 * 清除数据
	 * 
	 */
	boolean clearByUserId(int id);
}
