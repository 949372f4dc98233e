/*
 * Fixes the result type at class level, so JSON parsers return T without a cast and declare no XML
 * exceptions.
 */
package com.mirilin.lib.parser.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

public abstract class JsonParser<T> extends Parser {

	@Override
	public abstract T parse(InputStream inputStream) throws IOException, JsonParseException ;
}
