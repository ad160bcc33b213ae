package com.welrerio.se.download.market;

public class Constant {
    /** The resource server; the system property market.server points it at another one. */
    public static final String SERVER_URL = System.getProperty("market.server",
            "http://203.0.113.15/appdata/3DHome/");
    /**
     * Both lists sit under SERVER_URL, so it must end with a slash.
     */
    public static final String OBJECT_URL = SERVER_URL + "objects.xml";
    public static final String THEME_URL = SERVER_URL + "themes.xml";
}
