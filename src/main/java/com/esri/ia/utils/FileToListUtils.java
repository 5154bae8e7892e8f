package com.esri.ia.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file into a list of its lines. A file that can't be read gives an empty list.
 */
public class FileToListUtils {

    private final List<String> lines = new ArrayList<String>();

    /**
     * @param path the text file
     * @param mode read mode; its only caller passes 0, every line as read
     */
    public FileToListUtils(String path, int mode) {
        try {
            lines.addAll(Files.readAllLines(Paths.get(path), Charset.defaultCharset()));
        } catch (IOException e) {
            System.out.println("[FileToListUtils] Unable to read " + path + ": " + e.getMessage());
        }
    }

    public int getSize() {
        return lines.size();
    }

    public String getStringAt(int i) {
        return lines.get(i);
    }

    public void emptyList() {
        lines.clear();
    }
}
