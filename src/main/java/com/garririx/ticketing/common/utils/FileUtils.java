/*
 * Builds absolute paths under the external storage root for the app folder and its log folder.
 * Each returns an empty string whenever external storage is not mounted, so callers must handle
 * that case.
 */
package com.garririx.ticketing.common.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具类
 *
 */
public class FileUtils {
	/**
	 * @描述 获取应用根目录
	 * @return
	 */
	public static String getProjectPath() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory() + File.separator
					+ Constants.PROJECT_PATH;
		} else {
			return "";
		}
	}

	/**
	 * @描述 获取日志存储路径
	 * @return
	 */
	public static String getLogFilePath() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory() + File.separator
					+ Constants.LOG_PATH;
		} else {
			return "";
		}
	}
}
