/*
 * Condition tagged CondType.NOTNULL that carries only s_param and the LinkType, with no value to
 * compare.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

public class NotNullCond extends Cond{
	private String s_param ;
	
	public NotNullCond(LinkType linkType,String s_param){
		super(CondType.NOTNULL,linkType);
		this.s_param = s_param;
	}

	public String getS_param() {
		return s_param;
	}
	
}
