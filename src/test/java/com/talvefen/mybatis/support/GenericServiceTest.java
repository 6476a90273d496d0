/*
 * Runs GenericServiceImpl over a MyBatis mapper for a users table, set up from mybatis-config.xml
 * on the classpath. Before each test the table is emptied and refilled with five users, so every
 * test starts from the same rows: alice 20 a@x, bob 30 no email, carol 40 c@x, dave 50 d@y and eve
 * 60 no email. The names helpers turn conditions, sort and paging into the list of fetched names,
 * which most assertions compare.
 */
package com.talvefen.mybatis.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvefen.mybatis.support.mapper.GenericMapper;
import com.talvefen.mybatis.support.scope.LikeType;
import com.talvefen.mybatis.support.scope.LinkType;
import com.talvefen.mybatis.support.service.impl.GenericServiceImpl;
import com.talvefen.mybatis.support.sql.BetweenCond;
import com.talvefen.mybatis.support.sql.Cond;
import com.talvefen.mybatis.support.sql.Conds;
import com.talvefen.mybatis.support.sql.EqualCond;
import com.talvefen.mybatis.support.sql.GreatEqualCond;
import com.talvefen.mybatis.support.sql.GreatThanCond;
import com.talvefen.mybatis.support.sql.InCond;
import com.talvefen.mybatis.support.sql.IsNullCond;
import com.talvefen.mybatis.support.sql.LessEqualCond;
import com.talvefen.mybatis.support.sql.LessThanCond;
import com.talvefen.mybatis.support.sql.LikeCond;
import com.talvefen.mybatis.support.sql.NotEqualCond;
import com.talvefen.mybatis.support.sql.NotNullCond;
import com.talvefen.mybatis.support.sql.OrCond;
import com.talvefen.mybatis.support.sql.Sort;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The caller's part, as a program writes it: an entity, its mapper and a service over it.
 */
public class GenericServiceTest {

	/**
	 * The public fields match the columns. save fills in id, which the later update and fetch by
	 * id rely on.
	 */
	public static class User {
		public Long id;
		public String name;
		public Integer age;
		public String email;
	}

	public interface UserMapper extends GenericMapper<User, Long> {
	}

	private SqlSession session;
	private GenericServiceImpl<User, Long> service;

	@Before
	public void setUp() throws Exception {
		// Autocommit is on, so each saved row is visible at once without a commit.
		session = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream("mybatis-config.xml")).openSession(true);
		UserMapper mapper = session.getMapper(UserMapper.class);
		// The service reaches its mapper only through getMapper, which this subclass supplies.
		service = new GenericServiceImpl<User, Long>() {
			protected GenericMapper<User, Long> getMapper() {
				return mapper;
			}
		};
		session.getConnection().createStatement().execute("DELETE FROM users");
		Object[][] rows = { { "alice", 20, "a@x" }, { "bob", 30, null }, { "carol", 40, "c@x" }, { "dave", 50, "d@y" }, { "eve", 60, null } };
		for (Object[] row : rows) {
			User user = new User();
			user.name = (String) row[0];
			user.age = (Integer) row[1];
			user.email = (String) row[2];
			assertTrue(service.save(user));
		}
	}

	@After
	public void tearDown() {
		session.close();
	}

	/**
	 * Pages count from 1, as page 2 of size 2 in the sort test shows.
	 */
	private List<String> names(Sort sort, int page, int pageRow, Cond... conds) {
		Conds all = new Conds();
		for (Cond cond : conds) {
			all.addCond(cond);
		}
		List<String> names = new ArrayList<String>();
		for (User user : service.fetchByPage(all, sort, page, pageRow)) {
			names.add(user.name);
		}
		return names;
	}

	private List<String> names(Cond... conds) {
		// Sorts ascending by name and takes the first page of ten, which is enough for all five
		// rows.
		return names(new Sort().asc("name"), 1, 10, conds);
	}

	@Test
	public void savesUpdatesFetchesAndDeletes() {
		User user = new User();
		user.name = "frank";
		user.age = 70;
		assertTrue(service.save(user));
		user.email = "f@z";
		assertTrue(service.update(user));
		assertEquals("f@z", service.fetchById(user.id).email);
		assertTrue(service.delete(user.id));
		assertNull(service.fetchById(user.id));
		// Deleting an id that is already gone gives false, not an exception.
		assertFalse(service.delete(user.id));
	}

	@Test
	public void conditionsByType() {
		LinkType and = LinkType.AND;
		assertEquals(List.of("alice"), names(new EqualCond(and, "name", "alice")));
		assertEquals(List.of("bob", "carol", "dave", "eve"), names(new NotEqualCond(and, "name", "alice")));
		// Over 20 drops alice and at most 50 drops eve. In the next check, 30 up to below 50 keeps
		// bob and carol but not dave.
		assertEquals(List.of("bob", "carol", "dave"), names(new GreatThanCond(and, "age", 20), new LessEqualCond(and, "age", 50)));
		assertEquals(List.of("bob", "carol"), names(new GreatEqualCond(and, "age", 30), new LessThanCond(and, "age", 50)));
		// LEFT matches values ending in the text (a@x, c@x), NORMAL matches values containing it
		// (carol), and RIGHT matches values starting with it (dave).
		assertEquals(List.of("alice", "carol"), names(new LikeCond(and, "email", LikeType.LEFT, "@x")));
		assertEquals(List.of("carol"), names(new LikeCond(and, "name", LikeType.NORMAL, "ar")));
		assertEquals(List.of("dave"), names(new LikeCond(and, "name", LikeType.RIGHT, "da")));
		// Results follow the name sort, not the order of the IN list.
		assertEquals(List.of("alice", "eve"), names(new InCond(and, "name", new Object[] { "eve", "alice" })));
		// BETWEEN includes both ends, so ages 30 and 50 both match.
		assertEquals(List.of("bob", "carol", "dave"), names(new BetweenCond(and, "age", 30, 50)));
		assertEquals(List.of("bob", "eve"), names(new IsNullCond(and, "email")));
		assertEquals(List.of("alice", "carol", "dave"), names(new NotNullCond(and, "email")));
	}

	@Test
	public void linksOrGroupsSortAndPages() {
		LinkType and = LinkType.AND;
		// A condition linked by OR joins the one before it, giving name bob or name dave.
		assertEquals(List.of("bob", "dave"), names(new EqualCond(and, "name", "bob"), new EqualCond(LinkType.OR, "name", "dave")));
		List<Cond> either = List.of(new EqualCond(and, "name", "alice"), new GreatThanCond(and, "age", 50));
		// OrCond joins its list with OR: alice, or anyone over 50 (eve). ANDed with null email on
		// the next line, it leaves only eve, because alice has an email.
		assertEquals(List.of("alice", "eve"), names(new OrCond(and, null, either)));
		assertEquals(List.of("eve"), names(new IsNullCond(and, "email"), new OrCond(and, null, either)));
		// By age descending the order is eve, dave, carol, bob, alice, so page 2 of size 2 is
		// carol and bob.
		assertEquals(List.of("carol", "bob"), names(new Sort().desc("age"), 2, 2));
		// In this database nulls sort first under asc, and ties are broken by name descending, so
		// eve comes before bob.
		assertEquals(List.of("eve", "bob"), names(new Sort().asc("email").desc("name"), 1, 2));
	}

	@Test
	public void countsAndExistence() {
		Conds old = new Conds().addCond(new GreatThanCond(LinkType.AND, "age", 35));
		// Over 35 are carol, dave and eve, while an empty Conds counts all five rows.
		assertEquals(3, service.count(old));
		assertEquals(5, service.count(new Conds()));
		assertTrue(service.existByConds(old));
		Conds nobody = new Conds().addCond(new EqualCond(LinkType.AND, "name", "nobody"));
		assertFalse(service.existByConds(nobody));
		// No match gives null. Age 40 matches only carol, who is returned as one row.
		assertNull(service.fetchByConds(nobody));
		assertEquals("carol", service.fetchByConds(new Conds().addCond(new EqualCond(LinkType.AND, "age", 40))).name);
	}
}
