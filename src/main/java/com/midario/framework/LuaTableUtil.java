/*
 * Parses table-constructor text from the server into Kahlua LuaTables with a small
 * recursive-descent Parser that moves one shared position through the text. stringToLuaTable
 * strips an optional leading return and asks the parser for one value. It accepts that value only
 * if it is a table followed by nothing but whitespace and comments. Any parse error, including
 * running off the end of the text, is caught and becomes null. getArray then reads the positional
 * part of such a table.
 */
package com.midario.framework;

import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * 服务器返回的Lua表构造文本(可带return)转成LuaTable：数字为Double，字符串为String，子表为LuaTable，
 * 无键的字段依次以1、2、3…为键。
 */
public class LuaTableUtil {

	/** compiled为true表示返回的是编译过的Lua代码块，这里不能执行，按无效数据返回null */
	public static LuaTable stringToLuaTable(byte[] data, boolean compiled) {
		return compiled ? null : stringToLuaTable(data);
	}

	/** 数据为空或不是一个表时返回null */
	public static LuaTable stringToLuaTable(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			Parser p = new Parser(new String(data, "UTF-8"));
			p.skip();
			if (p.text.startsWith("return", p.pos)) {
				p.pos += 6;
				p.skip();
			}
			Object value = p.value();
			p.skip();
			// Trailing text after the table, e.g. "{1} x", makes the whole input invalid.
			if (!(value instanceof LuaTable) || p.pos != p.text.length()) {
				return null;
			}
			return (LuaTable) value;
		} catch (Exception e) {
			return null;
		}
	}

	/** 表的数组部分t[1..n] */
	public static Vector<LuaTable> getArray(LuaTable t) {
		if (t == null) {
			return null;
		}
		Vector<LuaTable> v = new Vector<LuaTable>();
		// Stops at the first index that is missing or not a table, so for {{...}, 5, {...}} only
		// t[1] is returned.
		for (int i = 1; t.rawget(Double.valueOf(i)) instanceof LuaTable; i++) {
			v.add((LuaTable) t.rawget(Double.valueOf(i)));
		}
		return v;
	}

	private static class Parser {
		final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		void skip() {
			while (pos < text.length()) {
				if (Character.isWhitespace(text.charAt(pos))) {
					pos++;
				} else if (text.startsWith("--", pos)) {
					int end = text.indexOf('\n', pos);
					pos = end < 0 ? text.length() : end;
				} else {
					break;
				}
			}
		}

		void expect(char c) {
			skip();
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw new IllegalArgumentException("'" + c + "' expected at " + pos);
			}
			pos++;
		}

		Object value() {
			skip();
			// charAt throws when the text ends where a value is expected; the catch in
			// stringToLuaTable turns that into null.
			char c = text.charAt(pos);
			if (c == '{') {
				return table();
			}
			if (c == '"' || c == '\'') {
				return string(c);
			}
			String word = name();
			if (word.length() > 0) {
				if (word.equals("true") || word.equals("false")) {
					return Boolean.valueOf(word);
				}
				if (word.equals("nil")) {
					return null;
				}
				throw new IllegalArgumentException("unexpected " + word);
			}
			// The run of sign, digit, dot and hex characters is one token; a 0x prefix, optionally
			// after a minus, is read as base 16, e.g. -0x1F gives -31.0, and anything else goes to
			// Double.valueOf.
			int start = pos;
			while (pos < text.length() && "+-.0123456789xXabcdefABCDEF".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String num = text.substring(start, pos);
			boolean negative = num.startsWith("-");
			String digits = negative ? num.substring(1) : num;
			if (digits.startsWith("0x") || digits.startsWith("0X")) {
				double d = Long.parseLong(digits.substring(2), 16);
				return Double.valueOf(negative ? -d : d);
			}
			return Double.valueOf(num);
		}

		String name() {
			int start = pos;
			// A name starts with a letter or underscore and may then contain digits, so "1a"
			// yields an empty name, which sends value() on to number parsing.
			while (pos < text.length()
					&& (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_'
							|| (pos > start && Character.isDigit(text.charAt(pos))))) {
				pos++;
			}
			return text.substring(start, pos);
		}

		LuaTable table() {
			LuaTable t = new LuaTableImpl();
			// Only entries without a key take 1, 2, 3…, so {a=1, 5, [9]=2, 6} stores 5 at 1 and 6
			// at 2.
			int index = 1;
			expect('{');
			skip();
			while (text.charAt(pos) != '}') {
				Object key = null;
				if (text.charAt(pos) == '[') {
					pos++;
					key = value();
					expect(']');
					expect('=');
				} else {
					// Looks ahead for "name ="; if that is absent or is "==", pos is rewound so
					// the name is parsed again as a value.
					int start = pos;
					String name = name();
					skip();
					if (name.length() > 0 && pos < text.length() && text.charAt(pos) == '='
							&& !text.startsWith("==", pos)) {
						key = name;
						pos++;
					} else {
						pos = start;
					}
				}
				Object value = value();
				if (key == null) {
					key = Double.valueOf(index++);
				}
				t.rawset(key, value);
				skip();
				if (text.charAt(pos) == ',' || text.charAt(pos) == ';') {
					pos++;
					skip();
				} else if (text.charAt(pos) != '}') {
					throw new IllegalArgumentException("',' expected at " + pos);
				}
			}
			pos++;
			return t;
		}

		String string(char quote) {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (text.charAt(pos) != quote) {
				char c = text.charAt(pos++);
				if (c == '\n') {
					throw new IllegalArgumentException("unfinished string");
				}
				if (c == '\\') {
					c = text.charAt(pos++);
					if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					} else if (c == 'r') {
						c = '\r';
					} else if (Character.isDigit(c)) {
						int start = pos - 1;
						while (pos < text.length() && pos - start < 3 && Character.isDigit(text.charAt(pos))) {
							pos++;
						}
						c = (char) Integer.parseInt(text.substring(start, pos));
					}
				}
				sb.append(c);
			}
			pos++;
			return sb.toString();
		}
	}
}
