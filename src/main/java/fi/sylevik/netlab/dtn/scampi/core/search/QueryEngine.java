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

	/**
	 * The evaluators also use this value as the token type of a quoted STRING literal (type 20 in
	 * the token list), so it has to stay equal to that token type.
	 */
	public static final int SEARCH_BLOCK_TYPE = 20;

	public boolean matchObjects(String query, Map<String, Object> metadata) {
		// Each call lexes and parses the query again, so nothing is cached between calls. A lexer
		// setup failure makes the whole match false rather than throwing.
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
			// Any parse or evaluation exception, including a ClassCastException or a
			// RuntimeException from the tree, is caught here and turns into a non-match.
			Tree tree = (Tree) parser.expression().getTree();
			return evaluateObjects(tree, metadata);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	/**
	 * Same pipeline as matchObjects, but every metadata value is text and is parsed to a number
	 * only when the query literal is numeric.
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
			// NumberFormatException from evaluateStrings ends up here. A stored value like "abc"
			// compared with an INT literal gives false, not an error.
			Tree tree = (Tree) parser.expression().getTree();
			return evaluateStrings(tree, metadata);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	// Token types: 4 AND, 5 CONTAINS, 6 EQUALS, 9 FLOAT, 10 GREATER,
	// 11 GTEQ, 13 INT, 14 LT, 15 LTEQ, 16 NOTCONTAINS, 17 NOTEQUALS,
	// 19 OR, 20 STRING

	private boolean evaluateObjects(Tree tree, Map<String, Object> state) {
		// Evaluates a parsed query against typed metadata. The first child of a comparison node is
		// the key, and the second child is the literal.
		boolean right, left;
		switch (tree.getType()) {
		case 4:
			// Both children are always evaluated, with no short-circuit, so every branch runs and
			// can log even when the result is already known.
			left = evaluateObjects(tree.getChild(0), state);
			right = evaluateObjects(tree.getChild(1), state);
			return left && right;
		case 19:
			left = evaluateObjects(tree.getChild(0), state);
			right = evaluateObjects(tree.getChild(1), state);
			return left || right;
		case 6:
			return evalEQUALS(tree, state);
		case 17:
			return evalNOTEQUALS(tree, state);
		case 5:
			return evalCONTAINS(tree, state);
		case 16:
			return evalNOTCONTAINS(tree, state);
		case 10:
			return evalGT(tree, state);
		case 11:
			return evalGTEQ(tree, state);
		case 14:
			return evalLT(tree, state);
		case 15:
			return evalLTEQ(tree, state);
		default:
			Util.log_error("Bad type '" + tree.getType() + "'.", this);
			return false;
		}
	}

	private boolean evalEQUALS(Tree tree, Map<String, Object> state) {
		// Quotes are stripped from the key, so a quoted key "name" and a bare key name look up the
		// same entry.
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		// A match needs the stored type and the literal type to agree exactly. An INT literal only
		// matches a Long, and an Integer, Short or Double value gives false.
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0L;
			try {
				// A literal too large for a long, such as 9223372036854775808, fails to parse, and
				// the comparison is then false.
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp == tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			// Exact double equality, so 0.1 compared with a stored 0.1 built by arithmetic can
			// fail. NaN never equals anything.
			return (tmp == tmp2);
		}
		if (val.getType() == SEARCH_BLOCK_TYPE) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			// Exact, case-sensitive match after every double quote is removed from the literal,
			// including quotes inside it.
			return (((String) stateObject).compareTo(val.getText().replaceAll(
					"\"", "")) == 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalNOTEQUALS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			// A missing key counts as "not equal" and gives true. A present key whose type differs
			// from the literal gives false, so the result is not the inverse of evalEQUALS.
			return true;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0;
			try {
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp != tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			return (tmp != tmp2);
		}
		if (val.getType() == SEARCH_BLOCK_TYPE) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			return (((String) stateObject).compareTo(val.getText().replaceAll(
					"\"", "")) != 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalCONTAINS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SEARCH_BLOCK_TYPE) {
			if (!(stateObject instanceof String)) {
				return false;
			}
			// An empty literal ("") is found at index 0, so CONTAINS "" matches any String value.
			return (((String) stateObject).indexOf(val.getText().replaceAll(
					"\"", "")) >= 0);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalNOTCONTAINS(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			// A missing key matches NOTCONTAINS. A non-String value gives false, the same as the
			// type-mismatch rule in the other evaluators.
			return true;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == SEARCH_BLOCK_TYPE) {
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
	 * Ordering operators accept only INT or FLOAT literals, and a STRING literal is logged as an
	 * unknown datatype. A missing key gives false for all four of them.
	 */
	private boolean evalGT(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0;
			try {
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp > tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			return (tmp > tmp2);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalLT(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0;
			try {
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp < tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			return (tmp < tmp2);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalLTEQ(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0;
			try {
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp <= tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			return (tmp <= tmp2);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	private boolean evalGTEQ(Tree tree, Map<String, Object> state) {
		String key = tree.getChild(0).getText().replaceAll("\"", "");
		Object stateObject = state.get(key);
		/* Check if the key is found from the state */
		if (stateObject == null) {
			return false;
		}
		Tree val = tree.getChild(1);
		if (val.getType() == 13) {
			if (!(stateObject instanceof Long)) {
				return false;
			}
			long tmp2 = 0;
			try {
				tmp2 = Long.parseLong(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			long tmp = (long) (Long) stateObject;
			return (tmp >= tmp2);
		}
		if (val.getType() == 9) {
			if (!(stateObject instanceof Double)) {
				return false;
			}
			double tmp2 = 0;
			try {
				tmp2 = Double.parseDouble(val.getText());
			} catch (NumberFormatException e) {
				return false;
			}
			double tmp = (double) (Double) stateObject;
			return (tmp >= tmp2);
		}
		Util.log_error("Unkown datatype in query '" + val.getType() + "'.", this);
		return false;
	}

	/**
	 * Evaluates a query against string metadata. Numbers are parsed from both the literal and the
	 * stored text each time they are compared.
	 */
	private boolean evaluateStrings(Tree tree, Map<String, String> state) {
		boolean right, left;
		String key, stateStr;
		Tree val;
		switch (tree.getType()) {
		case 4:
			left = evaluateStrings(tree.getChild(0), state);
			right = evaluateStrings(tree.getChild(1), state);
			return left && right;
		case 19:
			left = evaluateStrings(tree.getChild(0), state);
			right = evaluateStrings(tree.getChild(1), state);
			return left || right;
		case 6:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				// The value is parsed as an int, not a long, so "3000000000" throws, and
				// matchStrings then returns false. Leading "+" or spaces follow Integer.parseInt
				// rules: spaces throw and "+5" is accepted.
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				return (tmp == tmp2);
			}
			if (val.getType() == 9) {
				// Compared at float precision, so "0.1" and "0.10000000149" can compare equal,
				// because both round to the same float.
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp == tmp2);
			}
			if (val.getType() == SEARCH_BLOCK_TYPE) {
				// The comparison is on the raw text, so "5" equals the STRING literal "5", while
				// "05" does not.
				return (stateStr.compareTo(val.getText().replaceAll("\"", "")) == 0);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 17:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				// As in the typed evaluator, a missing key satisfies NOTEQUALS and NOTCONTAINS,
				// and the other operators give false.
				return true;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				return (tmp != tmp2);
			}
			if (val.getType() == 9) {
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp != tmp2);
			}
			if (val.getType() == SEARCH_BLOCK_TYPE) {
				return (stateStr.compareTo(val.getText().replaceAll("\"", "")) != 0);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 5:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == SEARCH_BLOCK_TYPE) {
				// A numeric literal is not accepted for CONTAINS. It logs and gives false instead
				// of matching digit substrings.
				return (stateStr.indexOf(val.getText().replaceAll("\"", "")) >= 0);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 16:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return true;
			}
			val = tree.getChild(1);
			if (val.getType() == SEARCH_BLOCK_TYPE) {
				return (stateStr.indexOf(val.getText().replaceAll("\"", "")) == -1);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 10:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				// The stored text must itself parse as a number. A non-numeric value throws and is
				// caught by matchStrings, so the whole query becomes false, not just this
				// comparison.
				return (tmp > tmp2);
			}
			if (val.getType() == 9) {
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp > tmp2);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 11:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				return (tmp >= tmp2);
			}
			if (val.getType() == 9) {
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp >= tmp2);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 14:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				return (tmp < tmp2);
			}
			if (val.getType() == 9) {
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp < tmp2);
			}
			System.out.println("Language definition is fucked.");
			return false;
		case 15:
			key = tree.getChild(0).getText().replaceAll("\"", "");
			stateStr = state.get(key);
			/* Check if the key is found from the state */
			if (stateStr == null) {
				System.out.println("State does not include key '" + key + "'");
				return false;
			}
			val = tree.getChild(1);
			if (val.getType() == 13) {
				int tmp2 = Integer.parseInt(val.getText());
				int tmp;
				tmp = Integer.parseInt(stateStr);
				return (tmp <= tmp2);
			}
			if (val.getType() == 9) {
				float tmp2 = Float.parseFloat(val.getText());
				float tmp;
				tmp = Float.parseFloat(stateStr);
				return (tmp <= tmp2);
			}
			System.out.println("Language definition is fucked.");
			return false;
		default:
			// This is reached for any node type outside the operator list, including a bare
			// literal given as the entire query, and it falls through to return false.
			System.out.println("Bad type '" + tree.getType());
			System.out.println("I should not be here.");
		}
		return false;
	}

}
