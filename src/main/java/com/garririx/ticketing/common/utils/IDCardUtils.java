/*
 * Validates Chinese resident ID numbers of 15 or 18 characters. parseIDCardUtils splits a string
 * by length into region, birthday, sequence and, for 18 characters, a check code. isValid then
 * checks each part's length and digits and parses the birthday strictly. For 18-character numbers
 * it also recomputes the check code from the first 17 digits with calcCheckCode. The static
 * isValid combines both steps.
 */
package com.garririx.ticketing.common.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 身份证验证工具类。
 */
public class IDCardUtils implements Serializable {

	/** 支持的中国身份证有15位 **/
	public static final int ID_NUM_V1 = 15;

	/** 支持的中国身份证有18位 **/
	public static final int ID_NUM_V2 = 18;

	private static final long serialVersionUID = 1L;

	// 身份证区域位
	private String admRegNo = null;
	// 身份证生日位
	private String birthday = null;
	// 身份证顺序码
	private String seq = null;
	// 18位身份证号校验码
	private String checkCode = null;
	// 18位身份证号加权因子
	private static final int[] W = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5,
			8, 4, 2, 1 };
	// 加权因子乘积和除以11对应的校验码
	private static final char[] A1 = { '1', '0', 'X', '9', '8', '7', '6', '5',
			'4', '3', '2' };
	// 身份证类型
	private int idType = IDCardUtils.ID_NUM_V2;

	/**
	 * Rejoins the parts in order, adding the check code only for the 18-character type; a part
	 * that is still null is appended as the text null.
	 */
	public char[] toCharArray() {
		StringBuilder buf = new StringBuilder();
		buf.append(admRegNo);
		buf.append(birthday);
		buf.append(seq);

		if (idType == IDCardUtils.ID_NUM_V2) {
			buf.append(checkCode);
		}

		return buf.toString().toCharArray();
	}

	public static boolean isValid(String idNum) {
		IDCardUtils idcardUtils = parseIDCardUtils(idNum);
		return idcardUtils != null && idcardUtils.isValid();
	}

	/**
	 * Checks run in order and stop at the first failure, so later parts are not examined once an
	 * earlier one is bad.
	 */
	public boolean isValid() {
		if (idType != IDCardUtils.ID_NUM_V1 && idType != IDCardUtils.ID_NUM_V2) {
			return false;
		}
		if (StringUtils.isNullOrBlank(admRegNo) || admRegNo.length() != 6 || !StringUtils.isNumeric(admRegNo)) {
			return false;
		}
		if (StringUtils.isNullOrBlank(birthday) || !StringUtils.isNumeric(birthday)) {
			return false;
		}
		SimpleDateFormat sdf;
		if (idType == IDCardUtils.ID_NUM_V1) {
			if (birthday.length() != 6) {
				return false;
			}
			sdf = new SimpleDateFormat("yyMMdd");
			// Strict parsing rejects impossible dates such as month 13 or February 30 instead of
			// rolling them into the next month.
			sdf.setLenient(false);
		} else {
			if (birthday.length() != 8) {
				return false;
			}
			sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setLenient(false);
		}

		try {
			sdf.parse(birthday);
		} catch (ParseException e) {
			return false;
		}

		if (StringUtils.isNullOrBlank(seq) || seq.length() != 3 || !StringUtils.isNumeric(seq)) {

			return false;
		}

		// 18位身份证号还需检查校验码
		if (idType == IDCardUtils.ID_NUM_V2) {
			if (StringUtils.isNullOrBlank(checkCode) || checkCode.length() != 1) {
				return false;
			}
			// The check character must be a digit or an uppercase X; a lowercase x fails here.
			if (!(StringUtils.isAsciiNumeric(checkCode.charAt(0)) || checkCode.charAt(0) == 'X')) {
				return false;
			}
			// Index 17 holds the given check code, which is compared with the one computed from
			// the first 17 characters.
			char[] ch = toCharArray();
			char cal = calcCheckCode(ch);
			if (cal != ch[17]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据18位的身份证号，计算校验码。
	 * 
	 * @param idNum
	 *            18位的身份证号(前17位为数字，第18位为校验码)。
	 * @return 校验码字符。
	 */
	public static char calcCheckCode(char[] idNum) {
		// Throws IllegalArgumentException unless the array has exactly 18 chars and the first 17
		// are ASCII digits; the 18th char is ignored.
		if (idNum == null || idNum.length != IDCardUtils.ID_NUM_V2) {
			throw new IllegalArgumentException("\u8eab\u4efd\u8bc1\u53f7\u7684\u957f\u5ea6\u5fc5\u987b\u4e3a18\u4f4d\u3002");
		}
		for (int i = 0; i < 17; i++) {
			char c = idNum[i];
			if (!StringUtils.isAsciiNumeric(c)) {
				throw new IllegalArgumentException("\u8eab\u4efd\u8bc1\u53f7\u7684\u7684\u524d17\u4f4d\u5fc5\u987b\u662f\u6570\u5b57\u3002");
			}
		}
		int i, digit, sum, remainder;
		sum = 0;
		// Only the first 17 weights of W are used. For seventeen digits of 1 the sum is 100, 100 %
		// 11 is 1, and A1[1] gives the check code 0.
		for (i = 0; i < 17; i++) {
			digit = idNum[i] - '0'; // 某位数字
			// 某位数字与该位对应的加权因子的乘积
			sum = sum + digit * W[i]; // 乘积累加
		}
		remainder = sum % 11;
		return A1[remainder];
	}

	/**
	 * 把身份证格式的字符串转换为IDCardUtils实例。
	 * 
	 * @param idNum
	 *            身份证号码
	 * @return IDCardUtils实例
	 */
	public static IDCardUtils parseIDCardUtils(String idNum) {
		IDCardUtils instance = null;
		// Only lengths 15 and 18 produce an instance; null, blank or any other length returns
		// null. No characters are checked here, so isValid must be called on the result.
		if (idNum == null || StringUtils.isNullOrBlank(idNum)) {
			return instance;
		}
		int length = idNum.length();
		if (length == IDCardUtils.ID_NUM_V1) {
			instance = new IDCardUtils();
			instance.setIdType(IDCardUtils.ID_NUM_V1);
			instance.setAdmRegNo(idNum.substring(0, 6));
			instance.setBirthday(idNum.substring(6, 12));
			instance.setSeq(idNum.substring(12, 15));
		} else if (length == IDCardUtils.ID_NUM_V2) {
			instance = new IDCardUtils();
			instance.setIdType(IDCardUtils.ID_NUM_V2);
			instance.setAdmRegNo(idNum.substring(0, 6));
			instance.setBirthday(idNum.substring(6, 14));
			instance.setSeq(idNum.substring(14, 17));
			instance.setCheckCode(idNum.substring(17, 18));
		}
		return instance;
	}

	public String getAdmRegNo() {
		return admRegNo;
	}

	public void setAdmRegNo(String admRegNo) {
		this.admRegNo = admRegNo;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public int getIdType() {
		return idType;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}

}
