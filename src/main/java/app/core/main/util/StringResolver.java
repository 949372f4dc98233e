package app.core.main.util;

/**
 * The code's lookup for its hidden strings. Nothing is decoded: the given text is handed back as
 * it is.
 */
public class StringResolver {

    public static String resolve(String text) {
        return text;
    }
}
