package com.garririx.ticketing.domain.repository;

import com.garririx.ticketing.domain.model.User;

/**
 * 用户访问类
 * 
 * 
 */
public interface UserRepository extends BaseRepository {

	/**
	 * 根据id获取用户
	 * 
	 * @param id
	 */
	public User getById(int id);

	/**
	 * 添加或更新用户
	 * 
	 * @param user
	 */
	public boolean addOrUpdate(User user);

	/**
	 * Removes stored users and returns false when the removal fails.
	 */
	public boolean clear();

}
