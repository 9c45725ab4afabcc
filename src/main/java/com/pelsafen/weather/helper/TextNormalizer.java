/*
 * Normalizes free text for comparison. normalizeText upper-cases with a Spanish locale and turns
 * line breaks, tabs and apostrophes into spaces. It then maps accented Latin-1 letters, '-' and
 * '_' through accentMap, drops every other character that is not a letter, digit or space,
 * optionally removes article and preposition stop words, and collapses runs of spaces. The static
 * blocks build the stop-word sets and accentMap once, when the class loads. Two small integer
 * parsers fall back to a default value on any parse error.
 */
package com.pelsafen.weather.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class TextNormalizer {

    private static Set<String> articles;
    private static Set<String> prepositions;
    static {
        articles = new HashSet<String>();
        articles.add("EL"); articles.add("LA"); articles.add("LOS"); articles.add("LAS");
        articles.add("UN"); articles.add("UNA"); articles.add("UNOS"); articles.add("UNAS");
        articles.add("DEL"); articles.add("L"); articles.add("AS"); articles.add("O");

        prepositions = new HashSet<String>();
        prepositions.add("A"); prepositions.add("ANTE"); prepositions.add("BAJO"); prepositions.add("CABE");
        prepositions.add("CON"); prepositions.add("CONTRA"); prepositions.add("DE"); prepositions.add("DESDE");
        prepositions.add("DURANTE"); prepositions.add("EN"); prepositions.add("ENTRE"); prepositions.add("HACIA");
        prepositions.add("HASTA"); prepositions.add("MEDIANTE"); prepositions.add("PARA"); prepositions.add("POR");
        prepositions.add("SEGUN"); prepositions.add("SIN"); prepositions.add("SO"); prepositions.add("SOBRE");
        prepositions.add("TRAS");
    }

    /**
     * Each row is {first, last, replacement} over an inclusive char range. The static block below
     * turns every row into map entries.
     */
    private final static int[][] charRanges = new int[][] {
            {'\u00C0', '\u00C6', 'A'}, //  À Á Â Ã Ä Å Æ -> A
            {'\u00C7', '\u00C7', 'C'}, // Ç -> C
            {'\u00C8', '\u00CB', 'E'}, // È É Ê Ë -> E
            {'\u00CC', '\u00CF', 'I'}, // Ì Í Î Ï -> I
            {'\u00D0', '\u00D0', 'D'}, // Ð -> D
            {'\u00D2', '\u00D6', 'O'}, // Ò Ó Ô Õ Ö -> O
            {'\u00D9', '\u00DC', 'U'}, // Ù Ú Û Ü -> U
            {'\u00DD', '\u00DD', 'Y'}, // Ý -> Y
            {'\u00DE', '\u00DE', 'P'}, // Þ -> P
            {'\u002D', '\u002D', '\u0020'}, // - -> espacio
            {'\u005F', '\u005F', '\u0020'} // _ -> espacio
    };
    private static Map<Character, Character> accentMap;
    static {
        accentMap = new HashMap<Character, Character>();
        for (int[] range : charRanges) {
            for (int c = range[0]; c <= range[1]; c++) {
                char accented = (char) c;
                accentMap.put(accented, (char) range[2]);
            }
            if (range[0] > 95) {
                range[0] += 32;
                range[1] += 32;
                range[2] += 32;
                for (int c = range[0]; c <= range[1]; c++) {
                    char accented = (char) c;
                    accentMap.put(accented, (char) range[2]);
                }
            }
        }
    }

    public static String normalizeText(String text, boolean removeStopWords) {
        StringBuilder normalized = new StringBuilder();

        // Upper-casing happens before the accent map, so "é" becomes "É" and then "E".
        String filtered = text.toUpperCase(new Locale("es", "ES"));
        // replaceAll takes a regex, and these patterns contain no special characters, so each one
        // replaces the literal character.
        filtered = filtered.replaceAll("\r", " ");
        filtered = filtered.replaceAll("\n", " ");
        filtered = filtered.replaceAll("\t", " ");
        filtered = filtered.replaceAll("'", " ");

        for (int i = 0; i < filtered.length(); i++) {
            char c = filtered.charAt(i);
            // After mapping, '-' and '_' have become spaces and are kept, while other punctuation
            // is dropped, so "Sant-Joan." becomes "SANT JOAN".
            if (accentMap.containsKey(c)) {
                c = accentMap.get(c);
            }
            if(Character.isLetterOrDigit(c) || c == ' ') {
                normalized.append(c);
            }
        }

        // Without stop word removal the normalized text is used as is
        String result = normalized.toString();
        if (removeStopWords) {
            result = removeStopWords(normalized.toString());
        }

        // Stop-word removal leaves a trailing space, which collapseSpaces trims.
        return collapseSpaces(result);
    }

    public static String removeStopWords(String strLine) {
        StringBuilder sb = new StringBuilder();

        // Tokens are split on spaces, so runs of spaces produce no empty tokens. Each kept token
        // is followed by a space: "PLAYA DE LA CONCHA" gives "PLAYA CONCHA ". Matching is exact
        // and case-sensitive, so the input must already be upper case.
        StringTokenizer st = new StringTokenizer(strLine.trim(), " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!prepositions.contains(token) && !articles.contains(token)) {
                sb.append(token).append(" ");
            }
        }

        return sb.toString();
    }

    public static String normalizeForSearch(String filter) {
        return normalizeText(filter, true);
    }

    public static int parseIntOrZero(String strInt) {
        return parseIntOrDefault(strInt, 0);
    }

    public static String collapseSpaces(String stringWithSpaces) {
        // Trims both ends, then replaces each run of two or more whitespace characters with a
        // single space.
        return stringWithSpaces.trim().replaceAll("\\s\\s+", " ");
    }

    public static int parseIntOrDefault(String origin, int defaultValue) {
        try {
            // Any exception, including one from a null or non-numeric string, returns
            // defaultValue, so "12" gives 12 and "12a" gives the default.
            return Integer.parseInt(origin);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
