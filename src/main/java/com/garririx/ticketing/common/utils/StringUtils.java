/*
 * Static string helpers: pinyin conversion through pinyin4j with one shared uppercase, toneless
 * output format, and regex checks for phone numbers, mail addresses and Chinese text. They also
 * convert full-width characters to half-width, replace Chinese brackets and look up a device
 * identifier.
 */
package com.garririx.ticketing.common.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串相关的工具方法。
 */
public class StringUtils {

	/** 大陆手机号：1开头，第二位3-9，共11位 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
	/** 邮箱 */
	private static final Pattern MAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** 汉字 */
	private static final Pattern CHINESE_PATTERN = Pattern.compile("^[\u4e00-\u9fa5]+$");

	private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

	static {
		PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// The format is configured once here and shared by every getPinyinUpper call. WITH_V
		// writes ü as v.
		PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 转换为大写拼音：汉字转为拼音（多音字按词组确定读音），其他字符转为大写。
	 */
	public static String getPinyinUpper(String str) {
		if (str == null) {
			return "";
		}
		try {
			// Passing true keeps characters that have no pinyin, and the empty separator joins
			// syllables directly, so "北京" becomes "BEIJING". The final toUpperCase also covers any
			// retained Latin letters.
			return PinyinHelper.toHanYuPinyinString(str, PINYIN_FORMAT, "", true).toUpperCase(Locale.US);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return str.toUpperCase(Locale.US);
		}
	}

	/**
	 * 拼音首字母（大写A-Z），不是字母时返回"#"。
	 */
	public static String getPinyinFirstChar(String str) {
		String pinyin = getPinyinUpper(str);
		if (pinyin.length() > 0) {
			char c = pinyin.charAt(0);
			// For example, "3号" starts with '3' and gives "#"; null or empty input also gives "#".
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
		}
		return "#";
	}

	/** 是否为null或空白 */
	public static boolean isNullOrBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 是否全部由数字0-9组成 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!isAsciiNumeric(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** 是否为数字0-9 */
	public static boolean isAsciiNumeric(char c) {
		return c >= '0' && c <= '9';
	}

	/** 是否为有效的手机号 */
	public static boolean isValidPhone(String phone) {
		// For example, "13812345678" matches, while "12812345678" fails on its second digit and a
		// 12-digit number fails on length.
		return phone != null && PHONE_PATTERN.matcher(phone).matches();
	}

	/** 是否为有效的邮箱 */
	public static boolean isValidMail(String mail) {
		return mail != null && MAIL_PATTERN.matcher(mail).matches();
	}

	/** 是否为汉字 */
	public static boolean isChineseChar(String str) {
		return str != null && CHINESE_PATTERN.matcher(str).matches();
	}

	/**
	 * 全角转半角（全角空格转为半角空格，其他全角字符转为对应的半角字符）。
	 */
	public static String ToDBC(String input) {
		if (input == null) {
			return null;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 替换中文括号等特殊字符，使文本在TextView中排版整齐。
	 */
	public static String stringFilter(String str) {
		if (str == null) {
			return null;
		}
		return str.replace('【', '[').replace('】', ']').replace('『', '[').replace('』', ']')
				.replace('「', '[').replace('」', ']');
	}

	/**
	 * 获取设备的IMEI，取不到时使用 ANDROID_ID，都取不到时返回空字符串。
	 */
	public static String getPhoneIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			imei = null;
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}
}
