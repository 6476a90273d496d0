package com.talvefen.mybatis.support.scope;

/**
 * The kind of test a Cond makes; each Cond class passes its own.
 */
public enum CondType {
	EQUAL, NOTEQUAL, GREATTHAN, GREATEQUAL, LESSTHAN, LESSEQUAL, LIKE, IN, BETWEEN, ISNULL, NOTNULL, OR
}
