package com.garririx.ticketing.domain.repository;

/**
 * 本地数据库操作基类
 * 
 * 
 */
public interface BaseRepository {
	/**
	 * 关闭数据库资源
	 */
	void close();
}
