package com.pelvavex.chamiappslk.statussaver;

import java.io.File;
import java.util.Comparator;

/**
 * Puts the newest file first, by last-modified time.
 */
public class FileSortComparator implements Comparator<File> {

    @Override
    public int compare(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
