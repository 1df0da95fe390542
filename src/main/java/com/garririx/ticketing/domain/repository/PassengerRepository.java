package com.garririx.ticketing.domain.repository;

import com.garririx.ticketing.domain.model.Passenger;

import java.util.List;

/**
 * 联系人访问类
 * 
 * 
 */
public interface PassengerRepository extends BaseRepository {

	/**
	 * 保存或跟新
	 * 
	 * @param passenger
	 */
	public boolean saveOrUpdate(Passenger passenger);

	/**
	 * 保存或跟新列表
	 * 
	 * @param list
	 */
	public boolean saveOrUpdateList(List<Passenger> list);

	/**
	 * 根据联系人id 获取联系人列表
	 * 
	 * @param id
	 */
	public List<Passenger> getList(int id);

	/**
	 * 根据联系人id 清空联系人列表
	 * 
	 * @param id
	 */
	public boolean clear(int id);

	/**
	 * 根据id 查找联系人信息
	 * 
	 * @param id
	 */
	public Passenger getById(int id);

	/**
	 * 删除联系人
	 * 
	 * @param currentPassenger
	 */
	public boolean delete(Passenger currentPassenger);
}
