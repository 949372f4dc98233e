/*
 * Hands the parent parser the fixed arguments "result" and "ok" and adds no behaviour of its own.
 */
package com.mirilin.lib.internal.parser;

public class SimpleResultJsonParser extends SimpleJsonParser {

    public SimpleResultJsonParser() {
        super("result", "ok");
    }
}
