package com.esri.arcgis.manager.cli;

import java.util.ArrayList;
import java.util.List;

/** Splits a command line into its command word and its arguments; quoted arguments may hold the separator. */
public final class AGSCommandUtil {

    private AGSCommandUtil() {
    }

    /** The first word of the line, or "" for an empty line. */
    public static String getCommand(String line, String separator) {
        List<String> words = split(line, separator);
        return words.isEmpty() ? "" : words.get(0);
    }

    /** The words after the command word. */
    public static List parseArguments(String line, String separator) {
        List<String> words = split(line, separator);
        return words.isEmpty() ? words : new ArrayList<>(words.subList(1, words.size()));
    }

    private static List<String> split(String line, String separator) {
        List<String> words = new ArrayList<>();
        if (line == null) {
            return words;
        }
        String sep = separator == null || separator.isEmpty() ? " " : separator;
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (!quoted && line.startsWith(sep, i)) {
                if (inWord) {
                    words.add(word.toString());
                }
                word.setLength(0);
                inWord = false;
                i += sep.length() - 1;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }
}
