/*
 * Reuses GenericApiJsonParser for the reply's envelope and keeps only whether its status equals
 * 200, so every other status gives false.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * True when the push service's reply has status 200.
 */
public class PubSubJsonParser extends JsonParser {

    @Override
    public Boolean parse(InputStream hs) throws IOException, JsonParseException {
        return new GenericApiJsonParser().parse(hs).status() == 200;
    }
}
