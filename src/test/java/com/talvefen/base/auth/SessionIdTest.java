/*
 * Checks that Shiro sessions created through an EnterpriseCacheSessionDAO with
 * DefaultSessionIdGenerator and BaseCacheManager get 32-character lowercase hex ids and are held
 * in the active-session cache.
 */
package com.talvefen.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvefen.base.auth.session.DefaultSessionIdGenerator;
import com.talvefen.base.auth.support.BaseCacheManager;

import java.io.Serializable;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.junit.Test;

public class SessionIdTest {

	@Test
	public void sessionsGetHexIdsAndAreCached() {
		EnterpriseCacheSessionDAO dao = new EnterpriseCacheSessionDAO();
		dao.setSessionIdGenerator(new DefaultSessionIdGenerator());
		dao.setCacheManager(new BaseCacheManager());
		DefaultSessionManager manager = new DefaultSessionManager();
		// Turned off so the manager starts no background validation during the test.
		manager.setSessionValidationSchedulerEnabled(false);
		manager.setSessionDAO(dao);

		Session session = manager.start(new DefaultSessionContext());
		Serializable id = session.getId();
		// The id text is the failure message, so a mismatch shows the id that was generated.
		assertTrue(id.toString(), id.toString().matches("[0-9a-f]{32}"));
		assertEquals(id, dao.readSession(id).getId());
		// readSession gives back the very object held in the active sessions cache.
		assertSame(dao.readSession(id), dao.getActiveSessionsCache().get(id));

		SimpleSession withId = new SimpleSession();
		withId.setId("kept-id");
		// A session that already has an id keeps it: create returns that id instead of generating
		// one.
		assertEquals("kept-id", dao.create(withId));
		assertSame(withId, dao.readSession("kept-id"));
	}
}
