/*
 * Parses a JSON text whose root must be an object, by recursive descent over one string with a
 * single cursor, pos. parseObject builds a one-shot instance; value() looks at the next character
 * and hands off to object(), array(), string(), a literal or number(). object() and array() call
 * value() back for each element, so nesting depth follows the input. peek, next, expect and
 * skipSpace are the only ways pos moves, and every failure goes through fail() with the current
 * offset. str, obj and num read typed values out of the returned maps.
 */
package com.jalrinex.capes.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lector JSON mínimo, sin dependencias: objetos ({@link Map}), arrays ({@link List}),
 * strings con escapes, números como {@link Double}, {@code true/false/null}.
 * Texto mal formado o una raíz que no es objeto lanza {@link IllegalArgumentException}.
 */
final class MiniJson {

    private final String text;
    /**
     * Index of the next unread character; each parsing method leaves it just past what it
     * consumed.
     */
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    /** Parsea un documento cuya raíz es un objeto. */
    static Map<String, Object> parseObject(String text) {
        MiniJson p = new MiniJson(text);
        // Leading whitespace is allowed; an empty text makes peek() return the NUL sentinel, so it
        // fails as not an object.
        p.skipSpace();
        if (p.peek() != '{') {
            throw p.fail("se esperaba un objeto");
        }
        Map<String, Object> root = p.object();
        p.skipSpace();
        // Only whitespace may follow the root object, so {"a":1} x is rejected here.
        if (p.pos != text.length()) {
            throw p.fail("texto sobrante");
        }
        return root;
    }

    /** String bajo {@code key}, o null si falta o es de otro tipo. */
    static String str(Map<String, Object> map, String key) {
        // A number stored under key gives null here, not its text.
        return map.get(key) instanceof String s ? s : null;
    }

    /** Objeto bajo {@code key}, o null si falta o es de otro tipo. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Map<String, Object> map, String key) {
        return map.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** Número bajo {@code key}, o null si falta o es de otro tipo. */
    static Double num(Map<String, Object> map, String key) {
        // Every JSON number is stored as a Double, so an integer such as 0 comes back as 0.0.
        return map.get(key) instanceof Double d ? d : null;
    }

    private Object value() {
        skipSpace();
        char c = peek();
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals are matched by prefix only; what follows is checked by the caller's comma or
        // closing-bracket expectation.
        if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (text.startsWith("null", pos)) { pos += 4; return null; }
        // Any other character, including an unexpected one, falls to number(), whose pattern check
        // reports it.
        return number();
    }

    private Map<String, Object> object() {
        // LinkedHashMap keeps keys in document order; a repeated key keeps its first position but
        // takes the last value.
        Map<String, Object> map = new LinkedHashMap<>();
        pos++; // '{'
        skipSpace();
        // Empty object is handled before the loop so {} needs no key; a trailing comma as in
        // {"a":1,} instead reaches the key check and fails.
        if (peek() == '}') { pos++; return map; }
        while (true) {
            skipSpace();
            if (peek() != '"') throw fail("se esperaba una clave");
            String key = string();
            skipSpace();
            expect(':');
            // The null literal makes value() return null, stored as a present key with a null
            // value.
            map.put(key, value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return map;
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++; // '['
        skipSpace();
        // Same empty case for arrays; [1,] fails inside value() because ']' starts no valid value.
        if (peek() == ']') { pos++; return list; }
        while (true) {
            list.add(value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String string() {
        pos++; // '"'
        StringBuilder sb = new StringBuilder();
        while (true) {
            // next() throws at end of text, so an unclosed string fails instead of reading past
            // the end.
            char c = next();
            if (c == '"') return sb.toString();
            // Raw control characters below 0x20 must be escaped inside strings.
            if (c < 0x20) throw fail("carácter de control en un string");
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    // At least four characters must remain; anything that is not four hex digits
                    // then fails the parse below.
                    if (pos + 4 > text.length()) throw fail("escape \\u incompleto");
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw fail("escape \\u inválido");
                    }
                    pos += 4;
                }
                default -> throw fail("escape inválido");
            }
        }
    }

    private Double number() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String raw = text.substring(start, pos);
        // Rejects a leading zero (01), a leading plus, a bare dot and an empty run; e.g. -2.5e1
        // matches and becomes -25.0.
        if (!raw.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw fail("valor inválido");
        }
        return Double.valueOf(raw);
    }

    private void skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
    }

    private char peek() {
        // Returns NUL past the end so callers compare without a bounds check.
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private char next() {
        if (pos >= text.length()) throw fail("fin inesperado");
        return text.charAt(pos++);
    }

    /**
     * Consumes exactly one character and skips no whitespace, so callers skip first.
     */
    private void expect(char c) {
        if (peek() != c) throw fail("se esperaba '" + c + "'");
        pos++;
    }

    private IllegalArgumentException fail(String why) {
        // The offset is pos at failure time, which next() may already have moved past the
        // offending character.
        return new IllegalArgumentException("JSON inválido en " + pos + ": " + why);
    }
}
