package com.talvefen.mybatis.support.scope;

/**
 * How a condition joins the ones before it.
 */
public enum LinkType {
	AND, OR
}
