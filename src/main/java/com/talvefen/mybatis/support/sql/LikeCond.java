/*
 * Condition tagged CondType.LIKE whose pattern is built once, in the constructor, from the
 * LikeType.
 */
package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LikeType;
import com.talvefen.mybatis.support.scope.LinkType;

public class LikeCond extends Cond{
	private String s_param ;
	private String value ;
	
	public LikeCond(LinkType linkType,String s_param,LikeType likeType, String value){
		super(CondType.LIKE, linkType);
		this.s_param = s_param;
		// For value "ab": NORMAL gives "%ab%", LEFT gives "%ab", RIGHT gives "ab%", and any other
		// type keeps "ab". A null likeType throws NullPointerException here.
		switch (likeType) {
		case NORMAL:
			this.value = new StringBuilder("%").append(value).append("%").toString();
			break;
		case LEFT:
			this.value = new StringBuilder("%").append(value).toString();
			break;
		case RIGHT:
			this.value = new StringBuilder(value).append("%").toString();
			break;
		default:
			this.value = value;
		}
		
	}

	public String getS_param() {
		return s_param;
	}

	public String getValue()  {
		return value;
	}
	
}
