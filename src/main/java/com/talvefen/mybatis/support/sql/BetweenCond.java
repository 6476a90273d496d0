/*
 * Condition tagged CondType.BETWEEN that stores s_param and both bounds for later reading through
 * its getters; it does no comparison itself.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

public class BetweenCond extends Cond {
	private String s_param ;
	private Object startValue;
	private Object endValue;
	
	public BetweenCond(LinkType linkType,String s_param ,Object startValue ,Object endValue){
		super(CondType.BETWEEN,linkType);
		this.s_param = s_param;
		this.startValue = startValue;
		this.endValue = endValue;
	}
	
	public String getS_param() {
		return s_param;
	}

	public Object getStartValue() {
		return startValue;
	}

	public Object getEndValue() {
		return endValue;
	}
	
}
