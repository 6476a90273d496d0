/*
 * Holds the string "9" used as the guest account prefix.
 */
package com.talvefen.base.constant;

public interface IUserConstants {

	/**
	 * 游客账号的前缀
	 */
	public static final String PREFIX_GUEST_ACCOUNT = "9";

}
