/*
 * Generic MyBatis mapper contract for an entity T keyed by ID; paged fetch and count take the same
 * free-form parameter map.
 */
package com.talvefen.mybatis.support.mapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface GenericMapper<T, ID extends Serializable> {

	public Long save(T entity);

	public int update(T entity);

	public T fetchById(ID id);

	public List<T> fetchByPage(Map<String, Object> paraMap);

	public int count(Map<String, Object> paraMap);

	public int delete(ID id);
}
