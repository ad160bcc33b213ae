/*
 * Streams each zip entry into a folder, creating folders as needed, and reports the outcome as a
 * boolean instead of throwing.
 */
package com.welrerio.se.download.market;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /**
     * Unzips the file at zipPath into the folder destDir; false when it can't be read or an entry
     * would land outside destDir.
     */
    public static boolean unzipDataPartition(String zipPath, String destDir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            boolean any = false;
            // Canonical paths resolve ".." and links; the trailing separator keeps /data/x from
            // accepting /data/xy/f as inside.
            String destPath = new File(destDir).getCanonicalPath() + File.separator;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                File file = new File(destDir, entry.getName());
                // An entry named ../a resolves outside destPath, so the whole unzip stops and
                // returns false; files written before it stay on disk.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("entry outside " + destDir + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // An archive with no entries gives false, like one that can't be read.
            return any;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
