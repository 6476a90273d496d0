/*
 * Generic service contract for an entity T keyed by ID, where queries are given as Conds and Sort
 * objects rather than raw maps.
 */
package com.talvefen.mybatis.support.service;

import com.talvefen.mybatis.support.sql.Conds;
import com.talvefen.mybatis.support.sql.Sort;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * REQUIRED makes each method join a running transaction, or start one when none exists.
 */
@Transactional(propagation=Propagation.REQUIRED)
public interface GenericService<T, ID extends Serializable> {

    public boolean save(T entity);

    public boolean update(T entity);

    public T fetchById(ID id);

    public T fetchByConds(Conds conds);

    public boolean existByConds(Conds conds);

    public List<T> fetchByPage(Conds conds, Sort sorts, int page, int pageRow);

    public int count(Conds conds);

    public boolean delete(ID id);

}
