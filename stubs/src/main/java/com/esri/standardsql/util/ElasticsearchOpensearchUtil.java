// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.util;

/** Turns SQL LIKE patterns and literals into Lucene regular expressions. */
public final class ElasticsearchOpensearchUtil {

    private static final String REGEX_SPECIAL = ".?+*|{}[]()\"\\#@&<>~";

    private ElasticsearchOpensearchUtil() {
    }

    /** % matches any run, _ one character; other regex characters are escaped unless allowRegex. */
    public static String fromLikeToRegex(String like, boolean caseInsensitive, boolean allowRegex) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else if (!allowRegex && REGEX_SPECIAL.indexOf(c) >= 0) {
                sb.append('\\').append(c);
            } else {
                sb.append(caseInsensitive ? caseInsensitiveChar(c) : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /** The literal as a regex that matches it in any letter case. */
    public static String caseInsensitiveRegexChars(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            sb.append(REGEX_SPECIAL.indexOf(c) >= 0 ? "\\" + c : caseInsensitiveChar(c));
        }
        return sb.toString();
    }

    private static String caseInsensitiveChar(char c) {
        char l = Character.toLowerCase(c);
        char u = Character.toUpperCase(c);
        return l == u ? String.valueOf(c) : "[" + l + u + "]";
    }
}
