/*
 * Checks the query language that QueryEngine matches against metadata: comparisons, CONTAINS, AND
 * and OR, parentheses, and quoted keys. matchObjects compares against typed values (here a String,
 * a Long and a Double), and matchStrings compares against string values. Every case expects a true
 * or false result, including the cases where the query cannot be parsed.
 */
package fi.sylevik.netlab.dtn.scampi.core.search;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class QueryEngineTest {

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	private final QueryEngine engine = new QueryEngine();

	private Map<String, Object> meta() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", "alice");
		m.put("size", 42L);
		m.put("lat", 60.5);
		return m;
	}

	@Test
	public void matchObjects() {
		// The stored size is a Long (42L) and lat is a Double (60.5), so 42 and 61.0 are literals
		// of the matching types.
		assertTrue(engine.matchObjects("name == \"alice\" AND size >= 42 AND lat < 61.0", meta()));
		assertFalse(engine.matchObjects("name CONTAINS \"bob\"", meta()));
	}

	@Test
	public void matchStrings() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("app tag", "camera");
		m.put("size", "42");
		// A key with a space must be quoted. The numeric literal 41 is compared with the stored
		// string "42", and the test expects it to match.
		assertTrue(engine.matchStrings("\"app tag\" CONTAINS \"cam\" AND size > 41", m));
		assertFalse(engine.matchStrings("size <= 41", m));
	}

	@Test
	public void literalTypeMustMatchStoredType() {
		// An integer literal against the Double lat, or a double or string literal against the
		// Long size, never matches, even when the numbers are equal.
		assertFalse(engine.matchObjects("lat > 1", meta()));
		assertTrue(engine.matchObjects("lat > 1.0", meta()));
		assertFalse(engine.matchObjects("size == 42.0", meta()));
		assertFalse(engine.matchObjects("size == \"42\"", meta()));
	}

	@Test
	public void missingKey() {
		// A missing key fails ==, but it satisfies !=.
		assertFalse(engine.matchObjects("color == \"red\"", meta()));
		assertTrue(engine.matchObjects("color != \"red\"", meta()));
	}

	@Test
	public void andOrAndParentheses() {
		// AND binds tighter than OR: (size == 1 AND size == 2) OR name == "alice" gives false OR
		// true.
		assertTrue(engine.matchObjects("size == 1 AND size == 2 OR name == \"alice\"", meta()));
		// The parentheses group the OR first, so false AND (...) is false.
		assertFalse(engine.matchObjects("size == 1 AND (size == 2 OR name == \"alice\")", meta()));
		assertTrue(engine.matchObjects("(size == 1 OR size == 42) AND name != \"bob\"", meta()));
	}

	@Test
	public void unparsableQueryIsFalse() {
		// Trailing tokens, an unclosed parenthesis, a missing operand, an unknown operator and a
		// stray ")" must each yield false rather than an exception.
		assertFalse(engine.matchObjects("color != \"red\" garbage", meta()));
		assertFalse(engine.matchObjects("(color != \"red\"", meta()));
		assertFalse(engine.matchObjects("color != ", meta()));
		assertFalse(engine.matchObjects("color # 1", meta()));
		assertFalse(engine.matchStrings("color != \"red\" )", new HashMap<String, String>()));
	}
}
