/*
 * Holds SQL column-definition fragments for timestamp columns; creation and update times default
 * to the current time, and the update time also refreshes whenever the row changes.
 */
package com.talvefen.base.constant;

/**
 * 数据库表字段的定义常量
 * 
 */
public class ColumnDefinitionConstant {
	
	public static final String UPDATE_TIME = "TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '修改时间'";

	public static final String CREATE_TIME = "TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间'";
	
	public static final String TIMESTAMP_DEFAULT_NULL = "TIMESTAMP NULL";
	
	public static final String TIMESTAMP_DEFAULT_NOT_NULL = "TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP";

}
