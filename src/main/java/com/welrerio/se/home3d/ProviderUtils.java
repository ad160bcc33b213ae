/*
 * Holds the authority and one content URI per table HomeProvider serves; each URI's last segment
 * is the table name, which HomeProvider's check relies on.
 */
package com.welrerio.se.home3d;

import android.net.Uri;

public class ProviderUtils {
    public static final String AUTHORITY = "com.welrerio.se.provider";

    public static final class FileURLInfoColumns {
        public static final String TABLE = "FileURLInfo";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    public static final class ThemeColumns {
        public static final String TABLE = "Theme";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
