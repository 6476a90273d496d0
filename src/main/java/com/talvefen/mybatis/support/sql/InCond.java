/*
 * Condition tagged CondType.IN that stores s_param and an array of values with the given LinkType.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

public class InCond extends Cond {
	
	private String s_param ;
	private Object[] value ;
	
	public InCond(LinkType linkType,String s_param ,Object[] value){
		super(CondType.IN,linkType);
		this.s_param = s_param;
		this.value = value;
	}

	public String getS_param() {
		return s_param;
	}

	/**
	 * Returns the stored array typed as Object, so callers must cast it back to Object[].
	 */
	public Object getValue() {
		return value;
	}
	
}
