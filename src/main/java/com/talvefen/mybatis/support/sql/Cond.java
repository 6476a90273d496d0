package com.talvefen.mybatis.support.sql;

import com.talvefen.mybatis.support.scope.CondType;
import com.talvefen.mybatis.support.scope.LinkType;

/**
 * Base of every condition: what it tests and how it joins the conditions before it.
 */
public abstract class Cond {
	private CondType condType;
	private LinkType linkType;

	public Cond(CondType condType, LinkType linkType) {
		this.condType = condType;
		this.linkType = linkType;
	}

	public CondType getCondType() {
		return condType;
	}

	public LinkType getLinkType() {
		return linkType;
	}
}
