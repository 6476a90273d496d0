/*
 * Implements the generic CRUD service by handing each call to the subclass's mapper. Writes report
 * success when the mapper's affected-row count is positive. Queries build the parameter map the
 * mapper reads, and single-row lookups reuse the paged query.
 */
package com.talvefen.mybatis.support.service.impl;

import com.talvefen.mybatis.support.mapper.GenericMapper;
import com.talvefen.mybatis.support.service.GenericService;
import com.talvefen.mybatis.support.sql.Conds;
import com.talvefen.mybatis.support.sql.Sort;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GenericService over the mapper a subclass supplies. The parameter map holds "conds", "sort" and
 * the row window "offset" and "limit", which the fragments of GenericMapper.xml read.
 */
public abstract class GenericServiceImpl<T, ID extends Serializable> implements GenericService<T, ID> {

	protected abstract GenericMapper<T, ID> getMapper();

	@Override
	public boolean save(T entity) {
		return getMapper().save(entity) > 0;
	}

	@Override
	public boolean update(T entity) {
		return getMapper().update(entity) > 0;
	}

	@Override
	public T fetchById(ID id) {
		return getMapper().fetchById(id);
	}

	@Override
	public T fetchByConds(Conds conds) {
		// Asks for page 1 with one row and no sort, so with several matches the row returned
		// depends on the database's order.
		List<T> list = fetchByPage(conds, null, 1, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean existByConds(Conds conds) {
		return count(conds) > 0;
	}

	/**
	 * page counts from 1.
	 */
	@Override
	public List<T> fetchByPage(Conds conds, Sort sorts, int page, int pageRow) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("conds", conds);
		paraMap.put("sort", sorts);
		// Page 1 with 20 rows gives offset 0, and page 3 gives offset 40; a page below 1 yields a
		// negative offset.
		paraMap.put("offset", (page - 1) * pageRow);
		paraMap.put("limit", pageRow);
		return getMapper().fetchByPage(paraMap);
	}

	@Override
	public int count(Conds conds) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("conds", conds);
		// Only conds is set, so the count query gets no sort and no row window.
		return getMapper().count(paraMap);
	}

	@Override
	public boolean delete(ID id) {
		return getMapper().delete(id) > 0;
	}
}
