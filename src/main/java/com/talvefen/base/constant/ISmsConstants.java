/*
 * Holds SMS constants: integer codes for three mobile carriers, result codes where 0 means sent
 * and -1 means failed, and configuration keys for each carrier's number prefixes.
 */
package com.talvefen.base.constant;

public interface ISmsConstants {
	
	/**
	 * 手机类型为中国移动
	 */
	public static final int MOBILE_TYPE_CHINAMOBILE = 1;
	
	/**
	 * 手机类型为中国联通
	 */
	public static final int MOBILE_TYPE_CHINAUNICOM = 2;

	/**
	 * 手机类型为中国电信
	 */	
	public static final int MOBILE_TYPE_CHINATELCOM = 3;
	
	/**
	 * 返回结果-发送成功
	 */
	public static final int RESPONSE_CODE_SUCCESS = 0;
	
	/**
	 * 返回结果-发送失败
	 */
	public static final int RESPONSE_CODE_FAILURE = -1;

	/**
	 * 配置key-中国移动前缀
	 */
	String PREFIX_CHINAMOBILE = "prefix.chinamobile";

	/**
	 * 配置key-中国联通前缀
	 */
	String PREFIX_CHINAUNICOM = "prefix.chinaunicom";

	/**
	 * 配置key-中国电信前缀
	 */
	String PREFIX_CHINATELCOM = "prefix.chinatelcom";
}
