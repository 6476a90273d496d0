/*
 * Condition tagged CondType.GREATTHAN that stores s_param and one value with the given LinkType;
 * the comparison is left to whatever reads the getters.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

public class GreatThanCond extends Cond {
	private String s_param ;
	private Object value ;
	
	public GreatThanCond(LinkType linkType,String s_param ,Object value){
		super(CondType.GREATTHAN,linkType);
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
