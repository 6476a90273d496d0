package com.talvefen.mybatis.support.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a query, in the order they were added.
 */
public class Conds {
	private List<Cond> conds = new ArrayList<Cond>();

	public Conds addCond(Cond cond) {
		conds.add(cond);
		return this;
	}

	public List<Cond> getConds() {
		return conds;
	}
}
