/*
 * Plugs BaseCache into Shiro as its cache manager; the init and destroy lifecycle steps do
 * nothing.
 */
package com.talvefen.base.auth.support;

import org.apache.shiro.ShiroException;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.util.Destroyable;
import org.apache.shiro.util.Initializable;

public class BaseCacheManager implements CacheManager, Initializable, Destroyable {

    /**
     * The name is never read, so every cache Shiro asks for gets the same BaseCache.getInstance()
     * result, cast unchecked to the caller's key and value types.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final <K, V> Cache<K, V> getCache(final String name) throws CacheException {
        return BaseCache.getInstance();
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public void init() throws ShiroException {

    }

}
