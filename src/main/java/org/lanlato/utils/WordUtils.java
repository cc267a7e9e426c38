package org.lanlato.utils;

public class WordUtils {
    /**
     * Lower-cases the text and upper-cases the first letter of each whitespace-separated word:
     * "SETTINGS SAVED" becomes "Settings Saved".
     */
    public static String capitalizeFully(String str) {
        if (str == null || str.length() == 0)
            return str;
        char[] chars = str.toLowerCase().toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toTitleCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
