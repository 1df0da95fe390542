/*
 * Holds app-wide constants: storage names and paths, activity result codes, paging and purchase
 * limits, shared-preference keys, update URLs, API error codes and date patterns. PROJECT_PATH and
 * LOG_PATH are relative, and FileUtils joins them to the external storage root. The three
 * ERROR_CODE values are the codes that BaseFragment.onCommonError matches against a result's
 * errorCode.
 */
package com.garririx.ticketing.common.utils;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.TicketingApplication;

import java.io.File;

public class Constants {

	/** 日志文件名 **/
	public static final String LOG_FILE_NAME = "ticketing.log";
	/** 数据请求默认字符集 UTF-8 **/
	public static final String CHARSET = "UTF-8";
	/** App默认项目目录名称 **/
	public static final String PROJECT_PATH = "Ticketing";
	/** 日志默认路径 **/
	public final static String LOG_PATH = PROJECT_PATH + File.separator + "log";

	/** 来源标识 **/
	public static final String SOURCE = "2";

	/** 从MainActivity返回带回的ResultCode **/
	public static final int RESULT_CODE_RETURN_MAIN_ACTIVITY = 1001;
	/** 日历选择页面对应的ResultCode **/
	public static final int RESULT_CODE_SELECT_CALENDAR = 1002;
	/** 出发站选择页面对应的ResultCode **/
	public static final int RESULT_CODE_SELECT_ORIGIN_PLACE = 1003;
	/** 目标站选择页面对应的ResultCode **/
	public static final int RESULT_CODE_SELECT_DEST_PLACE = 1004;
	/** 选择站点对应的ResultCode **/
	public static final int RESULT_CODE_SELECT_PLACE_BY_ACT = 1005;
	/** 地图选择车站对应的ResultCode **/
	public static final int RESULT_CODE_SELECT_MAP_STATION = 1006;

	/** 每页显示条数 **/
	public static final int PAGE_SIZE = 10;

	/********************** 百度地图默认缩放级别 *********************************/
	public static final int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 7;

	/********************** 站站查询 **********************************/
	/** 查询历史记录选择列表的显示限制条数 **/
	public static final int PLACE_SEARCH_HISTORY_SELECT_SHOW_LIMIT = 5;
	/** 查询历史记录的显示限制条数 **/
	public static final int PLACE_SEARCH_HISTORY_SHOW_LIMIT = 3;

	/** 往来购票张数限制 **/
	public static final int MAX_TICKET_BUY = 5;
	/** 往来购票手续费 **/
	public static final int SERVICE_FARE = 3;

	/***************************
	 ** SharePreference
	 *****************************************************/
	public static class SharedPreferenceConstants {
		/** 配置参数文件名 **/
		public static final String FILE_NAME = PROJECT_PATH;
		/************* Key *************/
		/** 用户是否第一次使用 **/
		public static final String KEY_FIRST_USE = "first_use";
	}

	/*************************** APK更新 *****************************************************/
	public static class APK {
		/**
		 * Read from the application's string resources when the APK class is first initialized.
		 * TicketingApplication.getContext() must therefore already return a context before any APK
		 * constant is touched. Both URLs below are built from it once and stay fixed after that.
		 */
		private static final String APK_SERVER_IP = TicketingApplication.getContext().getString(R.string.server_url);
		/** 检测更新路径 **/
		public static final String APK_UPDATE_SERVER_URL = APK_SERVER_IP
				+ "/apkUpdate?apkName=Ticketing.apk";
		/**
		 * Uses the same file name as APK_NAME for its apkName query value, like the update URL
		 * above.
		 */
		public static final String APK_DOWNLOAD_URL = APK_SERVER_IP
				+ "/apkDownload?apkName=Ticketing.apk";
		/** 最新安装包名称 **/
		public static final String APK_NAME = "Ticketing.apk";
		/** 下载到本地路径 **/
		public static final String APK_LOCAL_PATH = PROJECT_PATH
				+ File.separator + APK_NAME;
	}

	/** 支付成功 **/
	public static final String PAY_SUCCESS = "pay_success";
	/** 支付失败 **/
	public static final String PAY_FAILED = "pay_failed";

	public static final int VALID_DATE = 15;
	public static final int EXPIRE_MINUTE = 10;

	public static final int AUTH_CODE_TIME = 60;// 60秒

	/** 发现首页配置文件 **/
	public static final String DISCOVER_HOME_CONFIG = "config"
			+ File.separator + "DiscoverHomeConfig.xml";

	/***********************
	 * 接口错误常量
	 * ********************************************************************
	 * ******************/
	/** 网络错误 **/
	public static final int ERROR_CODE_NETWORK = -10001;
	/** 系统内部错误 **/
	public static final int ERROR_CODE_INTERNAL = -10002;
	/** 登录错误 **/
	public static final int ERROR_CODE_LOGOUT = -10003;

	// =========通用===========
	public static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Digits first, then the same 52 letters as CHARS, 62 characters in all.
	 */
	public static final String CHAR_NUMBERS = "1234567890"
			+ "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// 2000-01-01 12:13:14 例子
	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	// 2000-01-01 例子
	public static final String DATETIME_SHORT_PATTERN = "yyyy-MM-dd";

	// 2000-01-01 Saturday例子
	public static final String DATETIME_SHORT_PATTERN_WEEK = "yyyy-MM-dd EEEE";

	// 08:08 例子
	public static final String DATETIME_SHORT_HOUR_MINUTE = "HH:mm";

}
