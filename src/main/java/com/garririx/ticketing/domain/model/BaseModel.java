package com.garririx.ticketing.domain.model;

/**
 * 数据库模型b基类
 * 
 * 
 */
public class BaseModel {

}
