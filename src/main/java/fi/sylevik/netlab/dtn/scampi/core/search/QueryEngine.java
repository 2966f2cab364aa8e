/*
 * Decides whether a query string matches a metadata map by lexing and parsing the query into a
 * tree, then walking that tree recursively. matchObjects evaluates the tree against typed values
 * (Long, Double, String) through evaluateObjects and the eval* helpers. matchStrings evaluates it
 * against string values through evaluateStrings, which parses numbers at each comparison. AND and
 * OR nodes combine their two children, and comparison nodes take the key from child 0 and the
 * literal from child 1. Each call builds its own lexer and parser, and no state is kept between
 * calls.
 */
package fi.sylevik.netlab.dtn.scampi.core.search;

import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.Tree;

public class QueryEngine {

	public static final int SEARCH_BLOCK_TYPE = 20;

	/**
	 * Builds a lexer over the query, a parser over its tokens, parses the expression rule and
	 * evaluates the resulting tree against typed metadata. Exceptions raised while setting up the
	 * stream, parsing or evaluating are printed and reported as no match (false) rather than
	 * thrown to the caller.
	 */
	public boolean matchObjects(String query, Map<String, Object> metadata) {
		Reader reader = new StringReader(query);
		SCAMPISearchLexer lexer;
		try {
			// Creating the ANTLR stream reads from the reader and can throw IOException, so a
			// failure here ends the call with false before any parsing.
			lexer = new SCAMPISearchLexer(new ANTLRReaderStream(reader));
		} catch (IOException e) {
			System.out.println("Failed. " + e.getMessage());
			return false;
		}
		SCAMPISearchParser parser = new SCAMPISearchParser(
				new CommonTokenStream(lexer));
		try {
			// The root of the parsed expression is the node the evaluator starts from; its type
			// selects the first switch branch.
			Tree tree = (Tree) parser.expression().getTree();
			return evaluateObjects(tree, metadata);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	/**
	 * Same pipeline as matchObjects but for string-valued metadata. Here the catch below also
	 * receives NumberFormatException from the number parsing in evaluateStrings, so one unparsable
	 * value turns the whole query into false.
	 */
	public boolean matchStrings(String query, Map<String, String> metadata) {
		Reader reader = new StringReader(query);
		SCAMPISearchLexer lexer;
		try {
			lexer = new SCAMPISearchLexer(new ANTLRReaderStream(reader));
		} catch (IOException e) {
			System.out.println("Failed. " + e.getMessage());
			return false;
		}
		SCAMPISearchParser parser = new SCAMPISearchParser(
				new CommonTokenStream(lexer));
		try {
			Tree tree = (Tree) parser.expression().getTree();
			return evaluateStrings(tree, metadata);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	/**
	 * Dispatches on the node type. For AND and OR both children are evaluated before they are
	 * combined, so the right side always runs and may log even when the left already decides the
	 * result; for example, false AND x still evaluates x.
	 */
	private boolean evaluateObjects(Tree tree, Map<String, Object> state) {
		boolean right, left;
		switch (tree.getType()) {
		case SCAMPISearchParser.AND:
			left = evaluateObjects(tree.getChild(0), state);
			right = evaluateObjects(tree.getChild(1), state);
			return left && right;
		case SCAMPISearchParser.OR:
			left = evaluateObjects(tree.getChild(0), state);
			right = evaluateObjects(tree.getChild(1), state);
			return left || right;
		case SCAMPISearchParser.EQUALS:
			return evalEQUALS(tree, state);
		case SCAMPISearchParser.NOTEQUALS:
			return evalNOTEQUALS(tree, state);
		case SCAMPISearchParser.CONTAINS:
			return evalCONTAINS(tree, state);
		case SCAMPISearchParser.NOTCONTAINS:
			return evalNOTCONTAINS(tree, state);
		case SCAMPISearchParser.GREATER:
			return evalGT(tree, state);
		case SCAMPISearchParser.GTEQ:
			return evalGTEQ(tree, state);
		case SCAMPISearchParser.LT:
			return evalLT(tree, state);
		case SCAMPISearchParser.LTEQ:
			return evalLTEQ(tree, state);
		// Any node type that is not a known operator is logged and evaluates to false, for example
		// a tree whose root is a bare literal.
		default:
			Util.log_error("Bad type '" + tree.getType() + "'.", this);
			return false;
		}
	}

	/**
	 * The key is child 0's text with every double quote removed, so "name" and name look up the
	 * same entry. A missing key gives false. The literal's node type decides which Java type the
	 * stored value must have: INT needs Long, FLOAT needs Double, STRING needs String. For
	 * example, a stored Integer 5 compared with INT 5 gives false because it is not a Long.
	 */
	private boolean evalEQUALS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0L;
			try {
				// A literal the lexer accepts but Long cannot hold, such as one past the long
				// range, fails here and yields false instead of an exception.
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value == literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			// Compares with exact double equality, so stored 0.5 matches the literal 0.5, but a
			// stored NaN matches nothing.
			return (value == literal);
		}
		if (val.getType() == SCAMPISearchParser.STRING) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			// Exact, case-sensitive comparison after all double quotes are removed from the
			// literal, so the literal "abc" matches the stored value abc.
			return (((String) stateObject).compareTo(val.getText().replaceAll(
					"\"", "")) == 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Unlike EQUALS, a missing key gives true. A stored value of the wrong type still gives false,
	 * so a stored Long 3 compared with the STRING literal "3" fails both EQUALS and NOTEQUALS.
	 */
	private boolean evalNOTEQUALS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return true;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0;
			try {
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value != literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			return (value != literal);
		}
		if (val.getType() == SCAMPISearchParser.STRING) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			return (((String) stateObject).compareTo(val.getText().replaceAll(
					"\"", "")) != 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Only STRING literals are accepted. The match succeeds when the quote-stripped literal occurs
	 * anywhere in the stored string. An empty literal gives indexOf 0 and so matches every stored
	 * string.
	 */
	private boolean evalCONTAINS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.STRING) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			return (((String) stateObject).indexOf(val.getText().replaceAll(
					"\"", "")) >= 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * A missing key gives true, and a non-string stored value gives false. Otherwise it matches
	 * only when indexOf reports -1, that is, when the literal does not occur at all.
	 */
	private boolean evalNOTCONTAINS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return true;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.STRING) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			return (((String) stateObject).indexOf(val.getText().replaceAll(
					"\"", "")) == -1);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Greater-than supports only INT against Long and FLOAT against Double. A STRING literal falls
	 * through to the log call and gives false. For example, a stored Long 10 with the literal 5
	 * gives true.
	 */
	private boolean evalGT(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0;
			try {
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value > literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			return (value > literal);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Same structure as evalGT with a strict less-than, so equal values such as 5 and 5 give
	 * false.
	 */
	private boolean evalLT(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0;
			try {
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value < literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			return (value < literal);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Same structure as evalLT but also true on equality, so a stored Long 5 with the literal 5
	 * gives true.
	 */
	private boolean evalLTEQ(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0;
			try {
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value <= literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			return (value <= literal);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Same structure as evalGT but also true on equality. A missing key gives false here, as in
	 * every ordering comparison.
	 */
	private boolean evalGTEQ(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SCAMPISearchParser.INT) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long literal = 0;
			try {
				literal = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long value = (Long) stateObject;
			return (value >= literal);
		}
		if (val.getType() == SCAMPISearchParser.FLOAT) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double literal = 0;
			try {
				literal = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double value = (Double) stateObject;
			return (value >= literal);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * String-metadata evaluator in one switch. Numeric literals make both the literal and the
	 * stored string be parsed at each comparison, using 32-bit int and float instead of the long
	 * and double of the typed path. A stored value such as "big" compared with INT 3 throws, and
	 * the exception skips the OR logic and reaches matchStrings.
	 */
	private boolean evaluateStrings(Tree tree, Map<String, String> state) {
		boolean right, left;
		String key, stateStr;
		Tree val;
		switch (tree.getType()) {
		case SCAMPISearchParser.AND:
			left = evaluateStrings(tree.getChild(0), state);
			right = evaluateStrings(tree.getChild(1), state);
			return left && right;
		case SCAMPISearchParser.OR:
			left = evaluateStrings(tree.getChild(0), state);
			right = evaluateStrings(tree.getChild(1), state);
			return left || right;
		case SCAMPISearchParser.EQUALS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				// Both sides go through Integer.parseInt, so a literal or stored value beyond the
				// int range, such as 3000000000, throws instead of comparing.
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value == literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				// Float parsing can round both sides to the same float, so values that differ only
				// beyond float precision compare as equal.
				float value = Float.parseFloat(stateStr);
				return (value == literal);
			}
			if (val.getType() == SCAMPISearchParser.STRING) {
				return (stateStr.compareTo(val.getText().replaceAll("\"", "")) == 0);
			}
			// Reached when the literal is neither INT, FLOAT nor STRING; the comparison then gives
			// false.
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.NOTEQUALS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				// A missing key prints a message and gives true, matching the typed path's
				// NOTEQUALS; EQUALS above returns false without printing.
				System.out.println("State does not include key '" + key + "'");
				return true;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value != literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				float value = Float.parseFloat(stateStr);
				return (value != literal);
			}
			if (val.getType() == SCAMPISearchParser.STRING) {
				return (stateStr.compareTo(val.getText().replaceAll("\"", "")) != 0);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.CONTAINS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.STRING) {
				// Substring test on the quote-stripped literal; as in the typed path, an empty
				// literal matches every present value.
				return (stateStr.indexOf(val.getText().replaceAll("\"", "")) >= 0);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.NOTCONTAINS:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return true;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.STRING) {
				// Matches only when the literal is absent from the stored string; a missing key
				// was already reported as true above.
				return (stateStr.indexOf(val.getText().replaceAll("\"", "")) == -1);
			}
			System.out.println("Language definition is fucked.");
			return false;
		// The ordering comparisons accept only INT and FLOAT literals; a STRING literal reaches
		// the printed message and gives false.
		case SCAMPISearchParser.GREATER:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value > literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				float value = Float.parseFloat(stateStr);
				return (value > literal);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.GTEQ:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value >= literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				float value = Float.parseFloat(stateStr);
				return (value >= literal);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.LT:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value < literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				float value = Float.parseFloat(stateStr);
				return (value < literal);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case SCAMPISearchParser.LTEQ:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SCAMPISearchParser.INT) {
				int literal = Integer.parseInt(val.getText());
				int value = Integer.parseInt(stateStr);
				return (value <= literal);
			}
			if (val.getType() == SCAMPISearchParser.FLOAT) {
				float literal = Float.parseFloat(val.getText());
				float value = Float.parseFloat(stateStr);
				return (value <= literal);
			}
			System.out.println("Language definition is fucked.");
			return false;
		// Unknown node types print the type and leave the switch, so control reaches the final
		// return false.
		default:
			System.out.println("Bad type '" + tree.getType());
			System.out.println("I should not be here.");
		}
		return false;
	}

}
