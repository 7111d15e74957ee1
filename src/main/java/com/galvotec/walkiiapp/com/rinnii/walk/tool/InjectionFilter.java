package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.util.regex.Pattern;

/**
 * 過濾特殊字串: cleans text typed by the user (names, slogans, forum messages, search words)
 * before it is stored or sent, so that it cannot close a quoted value, end a statement, open a
 * comment or carry markup into the server's SQL or the web pages that show it.
 */
public class InjectionFilter {

    /**
     * Quotes, the statement separator, the escape character and markup brackets.
     */
    static final String REJECTED_CHARS = "'\";\\<>`";

    /**
     * SQL comment openers and closers.
     */
    static final String[] REJECTED_SEQUENCES = {"--", "/*", "*/"};

    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * The text without the rejected characters and sequences; everything else, letters of any
     * script included, is kept as typed. Removal repeats until nothing is left to remove, so a
     * sequence split by a rejected character ("-'-") cannot join up again. Null gives null.
     * Example: "Tom'; DROP TABLE account--" gives "Tom DROP TABLE account".
     */
    public String filter(String input) {
        if (input == null) {
            return null;
        }
        String result = input;
        String before;
        do {
            before = result;
            StringBuilder sb = new StringBuilder(result.length());
            for (int i = 0; i < result.length(); i++) {
                char c = result.charAt(i);
                if (REJECTED_CHARS.indexOf(c) < 0) {
                    sb.append(c);
                }
            }
            result = sb.toString();
            for (String seq : REJECTED_SEQUENCES) {
                result = result.replace(seq, "");
            }
        } while (!result.equals(before));
        return result;
    }

    /**
     * A plain address: local part, '@', a domain of dot-separated labels and a top-level domain
     * of two letters or more. Null, spaces, quotes and a missing dot after '@' fail.
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
