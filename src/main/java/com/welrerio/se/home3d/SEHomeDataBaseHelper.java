/*
 * Creates the home database once per process through a synchronized singleton bound to the
 * application context. On first creation it makes five tables, adds one Theme row per default
 * theme with the first marked applied, and saves the home8 house model read from the assets
 * config. onUpgrade does nothing, so raising the version alone leaves existing tables as they are.
 */
package com.welrerio.se.home3d;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.welrerio.se.R;
import com.welrerio.se.XmlUtils;
import com.welrerio.se.download.market.GridFragment;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class SEHomeDataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "home3d.db";
    private static final int DATABASE_VERSION = 1;
    /** The house of scene home8, saved when the database is created. */
    private static final String HOUSE_CONFIG = "base/home8/models_config.xml";
    /**
     * Entry i pairs with name i of the theme_values_8 string array, so that array needs at least
     * as many entries.
     */
    private static final String[] DEFAULT_THEME_PATHS = { "base/home8", "base/home8/newTexture",
            "base/home8/darkTexture" };

    private static SEHomeDataBaseHelper mInstance;
    private Context mContext;

    private SEHomeDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static synchronized SEHomeDataBaseHelper getInstance(Context context) {
        if (mInstance == null) {
            // The application context keeps the singleton from holding an activity; the first
            // caller's context is used and later ones are ignored.
            mInstance = new SEHomeDataBaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE model_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT,"
                + " sceneName TEXT, childNames TEXT)");
        // image_info._id is the model_info id, not a key of its own, so one model has many rows.
        db.execSQL("CREATE TABLE image_info (_id INTEGER, themeName TEXT, imageName TEXT, imagePath TEXT,"
                + " imageNewPath TEXT)");
        db.execSQL("CREATE TABLE Objects_Config (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sceneName TEXT)");
        db.execSQL("CREATE TABLE " + ProviderUtils.FileURLInfoColumns.TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, server_path TEXT, type INTEGER,"
                + " fileLength INTEGER, threadInfos TEXT, download_status INTEGER DEFAULT 0, local_path TEXT)");
        db.execSQL("CREATE TABLE " + ProviderUtils.ThemeColumns.TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER, file_path TEXT,"
                + " is_apply INTEGER DEFAULT 0, config TEXT)");

        String[] themes = mContext.getResources().getStringArray(R.array.theme_values_8);
        for (int i = 0; i < DEFAULT_THEME_PATHS.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", themes[i]);
            values.put("type", GridFragment.Category.DEFAULT_THEME.ordinal());
            values.put("file_path", DEFAULT_THEME_PATHS[i]);
            // Example: of the three paths, base/home8 gets is_apply 1 and the other two get 0.
            values.put("is_apply", i == 0 ? 1 : 0);
            values.put("config", "");
            db.insert(ProviderUtils.ThemeColumns.TABLE, null, values);
        }

        try {
            InputStream stream = mContext.getAssets().open(HOUSE_CONFIG);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "utf-8");
            XmlUtils.beginDocument(parser, "config");
            // Reads the config element and its image lists into a ModelInfo and writes it with the
            // same db, inside onCreate's transaction.
            ModelInfo.CreateFromXml(parser).saveToDB(db);
            stream.close();
        } catch (Exception e) {
            // Throwing aborts database creation, so onCreate runs again on the next open instead
            // of leaving a half-filled database.
            throw new IllegalStateException("Can't read " + HOUSE_CONFIG, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
