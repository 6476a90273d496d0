/*
 * Condition tagged CondType.EQUAL that stores s_param and one value along with the LinkType passed
 * in; it has no behavior beyond its getters.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

public class EqualCond extends Cond{
	private String s_param ;
	private Object value ;
	
	public EqualCond(LinkType linkType,String s_param ,Object value){
		super(CondType.EQUAL,linkType);
		this.s_param = s_param;
		this.value = value;
	}

	public String getS_param() {
		return s_param;
	}

	public Object getValue() {
		return value;
	}
	
}
