/*
 * Accepts an entry whose name contains fileName and does not contain excludePart; both are
 * case-sensitive substring tests, so the position in the name does not matter.
 */
package ru.valvaria.a2fa.backup.tools;

import java.io.File;
import java.io.FilenameFilter;

public class CustomFilenameFilter implements FilenameFilter {
    private final String fileName;
    private final String excludePart;
    public CustomFilenameFilter(String fileName, String excludePart) {
        this.fileName = fileName;
        this.excludePart = excludePart;
    }
    @Override
    public boolean accept(File file, String s) {
        return (s.contains(fileName) && !s.contains(excludePart));
    }
}
