/*
 * Decodes HTML character references in one pass over the text. A regex finds each entity; decimal
 * and hex forms become the character with that code point, and the six names in NAMED become their
 * text. The output is rebuilt with appendReplacement and appendTail, so text between entities is
 * copied as it stands.
 */
package com.raltedex.browsit.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces HTML entities, named or numeric, with the characters they stand for.
 */
public class HtmlManipulator {

    /**
     * Group 1 is the part between & and ;, e.g. "#38" for "&#38;", "#x26" for "&#x26;" and "amp"
     * for "&amp;".
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        NAMED.put("amp", "&");
        NAMED.put("lt", "<");
        NAMED.put("gt", ">");
        NAMED.put("quot", "\"");
        NAMED.put("apos", "'");
        // nbsp becomes U+00A0, the no-break space character, not a plain space.
        NAMED.put("nbsp", "\u00a0");
    }

    /**
     * Each entity is replaced once, so "&amp;lt;" becomes "&lt;"; unknown names stay as they are.
     */
    public static String replaceHtmlEntities(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            // E.g. "&#x41;" parses hex 41 to 65 and gives "A", as "&#65;" does through the decimal
            // branch. toChars returns two chars for code points above U+FFFF. A number that
            // overflows int or lies outside the code point range throws from parseInt or toChars.
            if (entity.startsWith("#x") || entity.startsWith("#X"))
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            else if (entity.startsWith("#"))
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            else
                replacement = NAMED.containsKey(entity) ? NAMED.get(entity) : matcher.group();
            // quoteReplacement keeps a "$" or "\" in the replacement from being read as a group
            // reference; an unknown name puts back the whole match unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last entity, or the whole text when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }
}
