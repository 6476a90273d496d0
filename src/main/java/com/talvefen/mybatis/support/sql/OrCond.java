/*
 * Condition tagged CondType.OR whose value is a list of nested Cond objects, so conditions can be
 * grouped inside one another.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

import java.util.List;

public class OrCond extends Cond{
	private String s_param ;
	private List<Cond> value ;
	
	public OrCond(LinkType linkType,String s_param ,List<Cond> value){
		super(CondType.OR,linkType);
		this.s_param = s_param;
		this.value = value;
	}

	public String getS_param() {
		return s_param;
	}

	public List<Cond> getValue() {
		return value;
	}
	
}
