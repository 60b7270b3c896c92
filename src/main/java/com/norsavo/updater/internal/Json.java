/*
 * Turns one JSON text into plain Java values by recursive descent over a single string. All
 * reading methods share the cursor `at`: each starts at the character it handles and leaves the
 * cursor just past what it consumed. `parse` makes one instance, reads one value starting at depth
 * 0, and then requires the cursor to sit at the end. `value` picks the reader from the current
 * character, and nested containers pass a growing depth down. The static helpers read the parsed
 * result and return an empty or default value when the type does not match.
 */
package com.norsavo.updater.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parser for small JSON documents.
 *
 * <p>An object becomes a {@code Map<String, Object>}, an array a
 * {@code List<Object>}, numbers are {@link Long}/{@link Double}, and booleans
 * and strings what they are. The reader stops at the first thing it does not
 * understand instead of skipping over it.</p>
 */
public final class Json {

    /** How deep values may be nested. */
    private static final int MAX_DEPTH = 64;

    private final String text;
    /**
     * Position of the next unread character. When `parse` finishes, it equals the text length only
     * if everything was consumed.
     */
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** Read the one value the text is made of. */
    public static Object parse(final String text) {
        Json json = new Json(text);
        json.skipBlanks();
        Object value = json.value(0);
        json.skipBlanks();
        // For "1 2", the number ends at 1 and the blank is skipped, so `at` is 2 against a length
        // of 3, and the text is rejected.
        if (json.at != text.length()) {
            throw json.broken("text after the value");
        }
        return value;
    }

    /**
     * Anything that is not a map, including null, gives an empty immutable map. The cast holds for
     * parsed objects because `object(int)` only puts string keys.
     */
    public static Map<String, Object> object(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    public static List<Object> array(Object value) {
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    public static String text(final Map<String, Object> object, final String key) {
        return object.get(key) instanceof String string ? string : "";
    }

    public static long number(final Map<String, Object> object, final String key, final long fallback) {
        // A Double is truncated by `longValue`, so 2.9 gives 2. A missing key, null or a string
        // gives the fallback.
        return object.get(key) instanceof Number number ? number.longValue() : fallback;
    }

    public static boolean flag(final Map<String, Object> object, final String key) {
        // Only a parsed `true` counts. A missing key, null or the string "true" all give false.
        return Boolean.TRUE.equals(object.get(key));
    }

    private Object value(final int depth) {
        // The top value has depth 0 and each nested element adds one, so a value at depth 65 is
        // refused before anything is read.
        if (depth > MAX_DEPTH) {
            throw broken("nested too deep");
        }
        if (at >= text.length()) {
            throw broken("ended early");
        }
        return switch (text.charAt(at)) {
            case '{' -> object(depth);
            case '[' -> array(depth);
            case '"' -> string();
            case 't' -> word("true", Boolean.TRUE);
            case 'f' -> word("false", Boolean.FALSE);
            case 'n' -> word("null", null);
            // Any other character lands here, including a stray '}' or ']'. The empty run then
            // fails to parse and is reported as "a value was expected".
            default -> number();
        };
    }

    private Map<String, Object> object(final int depth) {
        Map<String, Object> object = new LinkedHashMap<>();
        at++;
        skipBlanks();
        // An empty object is taken before the loop. After a comma the loop demands a key, so
        // "{\"a\":1,}" fails with "a key was expected".
        if (peek() == '}') {
            at++;
            return object;
        }
        for (; ; ) {
            skipBlanks();
            if (peek() != '"') {
                throw broken("a key was expected");
            }
            String key = string();
            skipBlanks();
            expect(':');
            skipBlanks();
            // With a repeated key the last value wins, and the map keeps the position of the first
            // insertion.
            object.put(key, value(depth + 1));
            skipBlanks();
            if (peek() == ',') {
                at++;
                continue;
            }
            expect('}');
            return object;
        }
    }

    private List<Object> array(final int depth) {
        List<Object> array = new ArrayList<>();
        at++;
        skipBlanks();
        if (peek() == ']') {
            at++;
            return array;
        }
        for (; ; ) {
            skipBlanks();
            // After a trailing comma, as in "[1,]", `value` sees ']' and `number` rejects it.
            array.add(value(depth + 1));
            skipBlanks();
            if (peek() == ',') {
                at++;
                continue;
            }
            expect(']');
            return array;
        }
    }

    private String string() {
        StringBuilder string = new StringBuilder();
        at++;
        for (; ; ) {
            if (at >= text.length()) {
                throw broken("a string was not closed");
            }
            char next = text.charAt(at++);
            if (next == '"') {
                return string.toString();
            }
            if (next != '\\') {
                string.append(next);
                continue;
            }
            if (at >= text.length()) {
                throw broken("a string was not closed");
            }
            switch (text.charAt(at++)) {
                // The cursor has already moved past the escaped character, so it is read back at
                // `at - 1`.
                case '"', '\\', '/' -> string.append(text.charAt(at - 1));
                case 'b' -> string.append('\b');
                case 'f' -> string.append('\f');
                case 'n' -> string.append('\n');
                case 'r' -> string.append('\r');
                case 't' -> string.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length()) {
                        throw broken("a \\u escape was cut short");
                    }
                    try {
                        string.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException notHex) {
                        throw broken("a \\u escape is not hexadecimal");
                    }
                    at += 4;
                }
                default -> throw broken("an unknown escape");
            }
        }
    }

    private Object word(final String word, final Object value) {
        if (!text.startsWith(word, at)) {
            throw broken("an unknown word");
        }
        at += word.length();
        return value;
    }

    private Object number() {
        int start = at;
        // Every character that can occur in a number is collected greedily, so a run like "1-2" is
        // taken whole and then refused by the parse below.
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
            at++;
        }
        String number = text.substring(start, at);
        try {
            // Up to 18 digits always fit in a long, whose maximum has 19 digits. Longer integers,
            // fractions and exponents become Double.
            if (number.matches("-?\\d{1,18}")) {
                return Long.parseLong(number);
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException notNumber) {
            throw broken("a value was expected");
        }
    }

    private char peek() {
        if (at >= text.length()) {
            throw broken("ended early");
        }
        return text.charAt(at);
    }

    private void expect(final char wanted) {
        if (peek() != wanted) {
            throw broken("'" + wanted + "' was expected");
        }
        at++;
    }

    private void skipBlanks() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
    }

    /**
     * Returns rather than throws, so callers write `throw broken(...)` and every branch visibly
     * ends.
     */
    private IllegalArgumentException broken(final String what) {
        return new IllegalArgumentException("Not JSON at character " + at + ": " + what);
    }
}
