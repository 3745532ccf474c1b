/*
 * Static helpers for paths, recursive delete and copy, and quoting a string for output. Delete and
 * copy walk directories depth-first, and copy streams each file through an 8 KB buffer.
 */
package com.fenvetra.paclet.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Static file helpers used by the paclet code.
 */
public class FileUtils {

    /**
     * Canonical path of f, or its absolute path if that cannot be had. Never throws.
     */
    public static String safeCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. A symbolic link is removed
     * itself; what it points to is left alone.
     * @return true if f no longer exists
     */
    public static boolean deleteFile(File f) {
        // Not following links keeps the recursion inside f's own tree. A plain file or an
        // unreadable directory lists as null and is deleted directly.
        File[] contents = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                // Child results are ignored: a child that stays makes the directory's own delete
                // fail, which the return value then reports.
                deleteFile(contents[i]);
            }
        }
        // A path that never existed also counts as deleted.
        return f.delete() || !f.exists();
    }

    /**
     * Copies a file, or a directory tree merged into an existing one, overwriting files.
     */
    public static void copy(File src, File dest) throws IOException {
        copy(src, dest, true, false);
    }

    /**
     * Copies a file, or a directory tree merged into an existing one. The source is kept.
     * @param overwrite if false, an existing destination file is an error
     * @param preserveLastModified give each copied file the source's modification time
     */
    public static void copy(File src, File dest, boolean overwrite, boolean preserveLastModified) throws IOException {
        if (src.isDirectory()) {
            // An existing directory is merged into, not cleared. A plain file at dest makes mkdirs
            // fail and raises this error.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create directory " + dest.getAbsolutePath());
            }
            String[] names = src.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(src, names[i]), new File(dest, names[i]), overwrite, preserveLastModified);
            }
            return;
        }
        // overwrite false applies per file, so a merge fails at the first clash and leaves the
        // files copied before it in place.
        if (dest.exists() && !overwrite) {
            throw new IOException("File already exists: " + dest.getAbsolutePath());
        }
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            // If the parent still cannot be made, opening the output stream below throws.
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        // The nested finally blocks close both streams even when the copy throws, and src is
        // closed even if dest cannot be opened.
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (preserveLastModified) {
            // Set after the streams close, since the writing would otherwise update the time
            // again.
            dest.setLastModified(src.lastModified());
        }
    }

    /**
     * Writes s as a quoted string literal, with \ and " escaped.
     */
    public static void writeInputFormString(Writer w, String s) throws IOException {
        // Example: a"b\c is written as "a\"b\\c" with the outer quotes; no other characters, such
        // as newlines, are escaped.
        w.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') {
                w.write('\\');
            }
            w.write(c);
        }
        w.write('"');
    }
}
