/*
 * Declares the parse contract that every concrete parser implements. It also declares a holder
 * that carries either a parsed value or the error that stopped parsing.
 */
package com.mirilin.lib.parser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class Parser {

	/**
	 * Each constructor sets exactly one of the two fields and leaves the other null.
	 */
	public static class ParserResult<T> {
		private final T resultData;
		private final Throwable throwable;

		public ParserResult(final T resultData) {
			this.throwable = null;
			this.resultData = resultData;
		}

		public ParserResult(final Throwable throwable) {
			this.throwable = throwable;
			this.resultData = null;
		}
		public T getData() {
			return resultData;
		}

		public Throwable getThrowable() {
			return throwable;
		}

	}

	/**
	 * The caller picks T, so the result is cast unchecked, and a wrong T fails where the caller
	 * uses the value.
	 */
	public abstract <T> T parse(InputStream inputStream) throws XmlPullParserException, IOException;
}
