/*
 * Version checking and update support for the app package. getServerVersionCode and
 * getLocalVersionCode each return a Version, or null, so callers can compare codes. downFile
 * fetches the package on a background thread and reports progress, completion or failure to a
 * Handler using the HANDLER_MSG constants. installApp and uninstallApp pass a file or a package to
 * the system installer through intents.
 */
package com.garririx.ticketing.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApkUtils {

	private static final String TAG = "ApkUtils";

	/**
	 * Message what codes sent by downFile: PD_UPDATE carries a percent in arg1, DOWNLOAD_COMPLETE
	 * carries the file path in obj, and DOWNLOAD_FAILED carries nothing.
	 */
	public static final int HANDLER_MSG_PD_UPDATE = 1000;
	public static final int HANDLER_MSG_DOWNLOAD_COMPLETE = 1001;
	public static final int HANDLER_MSG_DOWNLOAD_FAILED = 1002;

	public static class Version {
		public int versionCode;
		public String versionName;
	}

	/**
	 * 获取服务器最新版本版本号
	 * 
	 * @param versionUrl
	 * @return
	 */
	public static Version getServerVersionCode(String versionUrl) {
		// Only the first line of the response is read, and it must look like code:name; for
		// example 12:1.2.0 gives versionCode 12 and versionName 1.2.0. An empty line returns null.
		// Any failure, including a non-numeric code or a missing colon, is logged and also returns
		// null.
		Version vesion = null;
		try {
			URL url = new URL(versionUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url
					.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			InputStreamReader isReader = new InputStreamReader(
					httpConnection.getInputStream());
			BufferedReader bReader = new BufferedReader(isReader);
			String versionTxt = bReader.readLine();
			bReader.close();
			httpConnection.disconnect();
			if (!TextUtils.isEmpty(versionTxt)) {
				String[] versions = versionTxt.split(":");
				vesion = new Version();
				vesion.versionCode = Integer.parseInt(versions[0]);
				vesion.versionName = versions[1];
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return vesion;
	}

	/**
	 * 获取本地安装的版本
	 * 
	 * @param context
	 * @return
	 */
	public static Version getLocalVersionCode(Context context) {
		Version vesion = null;
		try {
			// Looks up the package by its fixed name rather than by the context's own package; if
			// it is not installed, the exception is logged and null is returned.
			int versionCode = context.getPackageManager().getPackageInfo(
					"com.garririx.ticketing", 0).versionCode;
			String versionName = context.getPackageManager().getPackageInfo(
					"com.garririx.ticketing", 0).versionName;

			vesion = new Version();
			vesion.versionCode = versionCode;
			vesion.versionName = versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return vesion;
	}

	/**
	 * 下载APK文件
	 * 
	 * @param url
	 *            下载地址
	 * @param filePath
	 *            文件存放路径
	 * @param handler
	 *            接收进度、完成和失败消息
	 */
	public static void downFile(final Context context, final String url,
			final String filePath, final Handler handler) {
		// Runs off the calling thread, so the method returns at once and every outcome arrives
		// only through the handler.
		new Thread() {
			public void run() {
				InputStream is = null;
				OutputStream os = null;
				HttpEntity httpEntity = null;
				try {
					File file = new File(filePath);
					File parentDir = file.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					// Any existing file or directory at the path is removed and an empty file is
					// created, so each download starts from zero bytes.
					if (file.isDirectory()) {
						file.delete();
					}
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					os = new FileOutputStream(file);

					HttpGet httpGet = new HttpGet(url);
					// The file was just recreated, so file.length() is 0 and the range asks for
					// the whole file from byte 0.
					httpGet.addHeader("Range", "bytes=" + file.length() + "-");
					HttpClient httpclient = new DefaultHttpClient();
					// When the APN type reported by ConnectivityUtils is cmwap, requests go
					// through a fixed HTTP proxy host on port 80.
					if ("cmwap".equals(ConnectivityUtils.getAPNType(context))) {
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
						httpclient.getParams().setParameter(
								"http.route.default-proxy", proxy);
					}
					HttpResponse httpResponse = httpclient.execute(httpGet);
					httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();

					// Bytes already on disk are added, which is 0 here. If the server gives no
					// length, getContentLength is -1, so bytesPerPercent becomes 0, progress
					// messages are skipped, and the size check after the loop still passes.
					long totalSize = httpEntity.getContentLength()
							+ file.length();
					long tempSize = file.length();
					long bytesPerPercent = totalSize / 100;
					int numread = 0;
					int tempPro = 0;
					byte buf[] = new byte[1024];
					while ((numread = is.read(buf)) > 0) {
						tempSize += numread;
						os.write(buf, 0, numread);

						/** 进度更新 **/
						if (bytesPerPercent > 0 && tempSize % bytesPerPercent < 1024) {
							tempPro++;
							/** 避免进度更新太过于频繁 **/
							if (tempPro == 5) {
								int pro = (int) (tempSize * 100 / totalSize);
								Message msg = handler.obtainMessage();
								msg.what = HANDLER_MSG_PD_UPDATE;
								msg.arg1 = pro;
								handler.sendMessage(msg);
								tempPro = 0;
							}
						}

					}
					// A short read, where the stream ended before the expected size, is reported
					// as a failure.
					if (tempSize >= totalSize) {
						/** 更新安装 **/
						Message msg = handler.obtainMessage();
						msg.what = HANDLER_MSG_DOWNLOAD_COMPLETE;
						msg.obj = filePath;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(HANDLER_MSG_DOWNLOAD_FAILED);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					handler.sendEmptyMessage(HANDLER_MSG_DOWNLOAD_FAILED);
				} finally {
					// Streams are closed and the entity is consumed whether the download succeeded
					// or threw; errors while closing are only logged.
					try {
						if (is != null) {
							is.close();
						}
						if (os != null) {
							os.close();
						}
						if (httpEntity != null) {
							httpEntity.consumeContent();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}

				}
			}
		}.start();
	}

	/**
	 * 调用系统安装程序安装APK
	 */
	public static boolean installApp(Context context, String path) {
		try {
			// Returns false for an empty path, or if starting the named installer activity throws,
			// for example because it does not exist. True only means the activity was launched.
			if (TextUtils.isEmpty(path)) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(path),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName("com.android.packageinstaller",
					"com.android.packageinstaller.PackageInstallerActivity");
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * 通过隐式意图调用系统卸载程序卸载APK
	 */
	public static void uninstallApp(Context context, String packageName) {
		// Unlike installApp, exceptions from startActivity are not caught here and reach the
		// caller.
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
		uninstallIntent.setData(packageURI);
		context.startActivity(uninstallIntent);
	}
}
