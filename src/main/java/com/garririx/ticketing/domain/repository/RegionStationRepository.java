package com.garririx.ticketing.domain.repository;

import com.garririx.ticketing.domain.model.RegionStation;

import java.util.List;

/**
 * 站点和区域访问类
 * 
 * 
 */
public interface RegionStationRepository extends BaseRepository {

	/**
	 * 保存或跟新
	 * 
	 * @param list
	 */
	void saveOrUpdateList(List<RegionStation> list);

	/**
	 * 获取城市列表
	 */
	List<RegionStation> getCity();

	/**
	 * 获取终点站
	 */
	List<RegionStation> getDestList(int[] parentIds);

	/**
	 * 获取车站和区域
	 */
	List<RegionStation> getAll();

	/**
	 * 获取车站
	 */
	List<RegionStation> getRegionStationList();

	/**
	 * 根据城市获取片区和车站
	 * 
	 * @param cityId
	 */
	List<RegionStation> getRegionStationByCity(int cityId);

	/**
	 * 清除数据
	 * 
	 */
	boolean clear();

	/**
	 * 清除终点数据
	 * 
	 */
	boolean clearDest(int[] parentIds);

	/**
	 * 通过code获取RegionStation
	 * 
	 * @param code
	 */
	RegionStation getByCode(String code);
}
