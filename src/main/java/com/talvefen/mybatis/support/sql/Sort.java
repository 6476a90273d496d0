/*
 * Collects ORDER BY entries for a query. asc and desc each append a column with its direction and
 * return the same Sort, so calls chain, as in new Sort().desc("created").asc("id"). Column text is
 * stored as given.
 */
package com.talvefen.mybatis.support.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of a query: columns with their direction, the first added sorting first.
 */
public class Sort {
	private List<Order> orders = new ArrayList<Order>();

	public Sort asc(String column) {
		orders.add(new Order(column, "ASC"));
		return this;
	}

	public Sort desc(String column) {
		orders.add(new Order(column, "DESC"));
		return this;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public static class Order {
		private String column;
		private String direction;

		Order(String column, String direction) {
			this.column = column;
			this.direction = direction;
		}

		public String getColumn() {
			return column;
		}

		public String getDirection() {
			return direction;
		}
	}
}
