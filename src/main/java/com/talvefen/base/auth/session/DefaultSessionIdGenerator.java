/*
 * Supplies Shiro session IDs: a session that already has an ID keeps it, otherwise a new one is
 * built from StringUtil.getUUID() with every hyphen removed.
 */
package com.talvefen.base.auth.session;

import com.talvefen.base.util.StringUtil;

import java.io.Serializable;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionIdGenerator;

public class DefaultSessionIdGenerator implements SessionIdGenerator {

    @Override
    public Serializable generateId(Session session) {
        if (session.getId() == null) {
            return StringUtil.getUUID().replaceAll("-", "");
        }
        return session.getId();
    }

}
