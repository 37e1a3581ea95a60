/*
 * Splits text into tokens for sorting and searching contacts. Runs of ASCII letters and digits
 * become one token, each Han character becomes uppercase pinyin through an ICU transliterator, and
 * other characters are kept as they are. A single shared instance, created lazily, holds the
 * transliterator. get walks the input once and calls toPinyin for each Han character.
 */
package com.galvirel.cbh21mobile.ui.im.util;

import android.text.TextUtils;

import com.galvirel.cbh21mobile.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 汉字转拼音，用于联系人排序和搜索。拼音由系统的ICU转写（Han-Latin）得出，不带声调，大写。
 * 连续的字母数字合为一个LATIN记号，每个汉字为一个PINYIN记号，空白被丢弃，其余字符为UNKNOWN记号。
 */
public class HanziToPinyin {
	private static final String tag = "HanziToPinyin-->";

	private static HanziToPinyin sInstance;

	/**
	 * ICU转写器；系统没有ICU转写时为null，此时汉字都作为UNKNOWN记号返回
	 */
	private Object mTransliterator;

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public Token() {
		}

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}

		/** 记号类型：LATIN、PINYIN或UNKNOWN */
		public int type;
		/** 原文 */
		public String source;
		/** PINYIN记号为大写拼音，其余与原文相同 */
		public String target;
	}

	private HanziToPinyin() {
		try {
			// The Latin-ASCII step strips tone marks, leaving plain ASCII letters.
			mTransliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
		} catch (Throwable e) {
			// android.icu.text.Transliterator is only on API 29 and later
			Logger.d(tag, "no Han-Latin transliterator: " + e);
			mTransliterator = null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	/**
	 * 把输入拆成记号。例如"张三abc"得到 [PINYIN 张/ZHANG, PINYIN 三/SAN, LATIN abc]
	 */
	public ArrayList<Token> get(final String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (TextUtils.isEmpty(input)) {
			return tokens;
		}
		StringBuilder latin = new StringBuilder();
		final int len = input.length();
		for (int i = 0; i < len; i++) {
			char c = input.charAt(i);
			// Any other character first flushes the pending run. For "ab1 c", "ab1" is flushed at
			// the space, the space is dropped, and "c" is flushed at the end.
			if (c < 128 && Character.isLetterOrDigit(c)) {
				latin.append(c);
				continue;
			}
			addLatin(tokens, latin);
			if (Character.isWhitespace(c)) {
				continue;
			}
			String source = String.valueOf(c);
			String pinyin = null;
			// Non-Han characters, or Han characters with no pinyin, become UNKNOWN with the target
			// equal to the source.
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				pinyin = toPinyin(source);
			}
			if (TextUtils.isEmpty(pinyin)) {
				tokens.add(new Token(Token.UNKNOWN, source, source));
			} else {
				tokens.add(new Token(Token.PINYIN, source, pinyin));
			}
		}
		addLatin(tokens, latin);
		return tokens;
	}

	private void addLatin(ArrayList<Token> tokens, StringBuilder latin) {
		if (latin.length() > 0) {
			String s = latin.toString();
			tokens.add(new Token(Token.LATIN, s, s));
			latin.setLength(0);
		}
	}

	/**
	 * 单个汉字转大写拼音，转不出ASCII字母时返回null
	 */
	private String toPinyin(String hanzi) {
		if (mTransliterator == null) {
			return null;
		}
		String result;
		// The transliterator is shared by all callers, so calls are serialized on the instance.
		synchronized (this) {
			result = ((android.icu.text.Transliterator) mTransliterator).transliterate(hanzi);
		}
		if (result == null) {
			return null;
		}
		result = result.trim().toUpperCase(Locale.US);
		// Results that do not start with A–Z are rejected, so the character falls back to an
		// UNKNOWN token.
		if (result.length() == 0 || result.charAt(0) < 'A' || result.charAt(0) > 'Z') {
			return null;
		}
		return result;
	}
}
