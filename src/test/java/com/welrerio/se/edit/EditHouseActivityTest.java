/*
 * Drives the wall and floor editor against the stub engine and checks each edit in two places: the
 * image the engine records as applied, and the imageNewPath column of image_info. A test starts
 * the activity and waits for the house objects to exist. It then taps an object, picks an item of
 * its three-item dialog, and answers the started pick, camera or crop intent. The picked image
 * itself is a JPEG the test writes to TEMP. Theme changes are checked after a pause and resume,
 * either after saving a theme name or after applying a default theme from its preview.
 */
package com.welrerio.se.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.welrerio.se.R;
import com.welrerio.se.TestSupport;
import com.welrerio.se.download.market.GridFragment;
import com.welrerio.se.download.market.OnlinePreview;
import com.welrerio.se.download.market.OnlinePreviewTest;
import com.welrerio.se.download.market.ThemeMarketTest;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.home3d.SERenderView;
import com.welrerio.se.home3d.SettingsActivity;
import com.welrerio.se.object3d.SEObject;
import com.welrerio.se.scene.SE3DScene;
import com.welrerio.se.scene.SESceneManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditHouseActivityTest {
    /**
     * The file that pick and crop intents name as their output; tests write a JPEG here to play
     * the picker's part, and setUp deletes it so no test sees an image left by another.
     */
    private static final File TEMP = new File(SEHomeUtils.SDCARD_PATH, ".tempimage");
    /**
     * Folder where the editor's saved images for the default theme land; each is SAVED plus the
     * object's image name, e.g. SAVED + "wall2".
     */
    private static final String SAVED = "/data/data/com.welrerio.se/files/default/";
    private Context mContext;
    private ActivityController<EditHouseActivity> mController;
    private EditHouseActivity mActivity;
    private SE3DScene mScene;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mContext = RuntimeEnvironment.getApplication();
        TEMP.delete();
    }

    /**
     * Builds and resumes the editor, then polls until wall8 can be found, because the house
     * objects may not exist yet when setup returns.
     */
    private void start() throws Exception {
        mController = Robolectric.buildActivity(EditHouseActivity.class).setup();
        mActivity = mController.get();
        mScene = SESceneManager.getInstance().getCurrentScene();
        TestSupport.waitFor(() -> mScene.findObject("wall8") != null);
    }

    /**
     * The stored path of one theme image, or null when image_info has no such row.
     */
    private String imageNewPath(String theme, String image) {
        Cursor cursor = SEHomeDataBaseHelper.getInstance(mContext).getReadableDatabase().query("image_info", null,
                "themeName=? and imageName=?", new String[] { theme, image }, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("imageNewPath")) : null;
        cursor.close();
        return path;
    }

    /** The device's media scanner, which turns the camera's output file into a content Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the object and picks the item of the edit dialog; returns the intent that the item started. */
    private Intent pick(String object, int item) {
        mScene.findObject(object).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Items as the tests use them: 0 picks an image, 1 takes a photo, 2 restores the theme
        // image.
        assertEquals(3, dialog.getItems().length);
        dialog.clickOnItem(item);
        // Null when the item started no activity, as restore does.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private void answer(Intent request, int result) {
        // The result carries no data Intent, so the image can reach the editor only through TEMP.
        shadowOf(mActivity).receiveResult(request, result, null);
    }

    private static void writeImage(int width, int height) throws Exception {
        TEMP.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", TEMP);
    }

    @Test
    public void startsTheHouseSceneInItsWorkspace() throws Exception {
        start();
        SESceneManager manager = SESceneManager.getInstance();
        assertSame(manager.findScene("house"), mScene);
        FrameLayout workspace = (FrameLayout) mActivity.findViewById(R.id.edit_house_workspace);
        // The workspace's first child must be the very render view the scene manager holds.
        assertSame(manager.getGLSurfaceView(), workspace.getChildAt(0));
        assertTrue(workspace.getChildAt(0) instanceof SERenderView);
        assertTrue(mScene.findObject("floor") != null);
        // Before any edit, wall3 shows its base image, and that path is in the stub's image store,
        // so it was both loaded and added.
        assertEquals("base/home8/wall3.jpg", SEObject.getAppliedImage_JNI("wall3"));
        assertTrue(SEObject.isImageExist_JNI("base/home8/wall3.jpg"));
    }

    @Test
    public void pickedImageIsScaledSavedAppliedAndStored() throws Exception {
        start();
        Intent request = pick("wall2", 0);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("true", request.getStringExtra("crop"));
        // A wall pick asks for a crop 209 wide, written to TEMP.
        assertEquals(209, request.getIntExtra("aspectX", 0));
        assertEquals(Uri.fromFile(TEMP), request.getParcelableExtra("output"));

        writeImage(300, 400);
        answer(request, Activity.RESULT_OK);
        TestSupport.waitFor(() -> (SAVED + "wall2").equals(SEObject.getAppliedImage_JNI("wall2")));
        TestSupport.waitFor(() -> (SAVED + "wall2").equals(imageNewPath("default", "wall2")));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(SAVED + "wall2", options);
        // The pick was 300x400 but the saved file is 512x512, so the editor resizes to that square
        // instead of keeping the picked size.
        assertEquals(512, options.outWidth);
        assertEquals(512, options.outHeight);
    }

    @Test
    public void photoIsCroppedThenUsedForTheFloor() throws Exception {
        start();
        // The camera answer goes through this provider for the photo's content Uri, so it must be
        // registered before that answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = pick("floor", 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        answer(camera, Activity.RESULT_OK);
        // A camera result starts a second activity, the crop, and the floor's crop is 256 wide
        // instead of a wall's 209.
        Intent crop = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(256, crop.getIntExtra("aspectX", 0));

        // Only the crop's answer comes with an image at TEMP; the camera answer had none.
        writeImage(100, 100);
        answer(crop, Activity.RESULT_OK);
        TestSupport.waitFor(() -> (SAVED + "floor").equals(imageNewPath("default", "floor")));
        TestSupport.waitFor(() -> (SAVED + "floor").equals(SEObject.getAppliedImage_JNI("floor")));
    }

    @Test
    public void restoreAppliesAndStoresTheThemeImage() throws Exception {
        start();
        // The first answer comes while TEMP is still deleted; the saved image is checked only
        // after the second answer, which follows writeImage.
        answer(pick("wall4", 0), Activity.RESULT_OK);
        writeImage(64, 64);
        answer(pick("wall4", 0), Activity.RESULT_OK);
        TestSupport.waitFor(() -> (SAVED + "wall4").equals(imageNewPath("default", "wall4")));
        TestSupport.waitFor(() -> (SAVED + "wall4").equals(SEObject.getAppliedImage_JNI("wall4")));

        // Restore starts no activity and puts the theme's base path back in both places.
        assertNull(pick("wall4", 2));
        TestSupport.waitFor(() -> "base/home8/wall4.jpg".equals(imageNewPath("default", "wall4")));
        TestSupport.waitFor(() -> "base/home8/wall4.jpg".equals(SEObject.getAppliedImage_JNI("wall4")));
    }

    @Test
    public void imagesStayWithTheirWallWhenAnotherIsTapped() throws Exception {
        // Restore reads imagePath: wall5's is pointed at an outside file before start, and
        // restoring later must yield that file, not base/home8/wall5.jpg.
        File original = File.createTempFile("wall5", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", original);
        ContentValues values = new ContentValues();
        values.put("imagePath", original.getPath());
        SEHomeDataBaseHelper.getInstance(mContext).getWritableDatabase().update("image_info", values,
                "themeName='default' and imageName='wall5'", null);
        start();
        Intent request = pick("wall2", 0);
        writeImage(300, 400);
        answer(request, Activity.RESULT_OK);
        // Tapping another wall after a pick must leave the saved image on wall2; the loop at the
        // end checks that wall3 kept its own image.
        mScene.findObject("wall3").performClick();
        TestSupport.waitFor(() -> (SAVED + "wall2").equals(SEObject.getAppliedImage_JNI("wall2"))
                && (SAVED + "wall2").equals(imageNewPath("default", "wall2")));

        assertNull(pick("wall5", 2));
        mScene.findObject("wall6").performClick();
        TestSupport.waitFor(() -> original.getPath().equals(SEObject.getAppliedImage_JNI("wall5"))
                && original.getPath().equals(imageNewPath("default", "wall5")));
        // Walls that were only tapped keep their base image in both the engine and the table.
        for (String wall : new String[] { "wall3", "wall6" }) {
            assertEquals("base/home8/" + wall + ".jpg", SEObject.getAppliedImage_JNI(wall));
            assertEquals("base/home8/" + wall + ".jpg", imageNewPath("default", wall));
        }
    }

    @Test
    public void cancelledOrUndecodablePicksChangeNothing() throws Exception {
        start();
        writeImage(64, 64);
        // A cancelled pick changes nothing, even with a valid image waiting at TEMP.
        answer(pick("wall5", 0), Activity.RESULT_CANCELED);
        // Three bytes do not make a JPEG, so the OK answer for wall6 gives nothing to decode.
        Files.write(TEMP.toPath(), new byte[] { 1, 2, 3 });
        answer(pick("wall6", 0), Activity.RESULT_OK);
        // No change is expected, so there is nothing to poll for; the fixed sleep gives any late
        // save time to show up before the asserts.
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        assertEquals("base/home8/wall5.jpg", imageNewPath("default", "wall5"));
        assertEquals("base/home8/wall6.jpg", imageNewPath("default", "wall6"));
        assertEquals("base/home8/wall6.jpg", SEObject.getAppliedImage_JNI("wall6"));
    }

    @Test
    public void newThemeReachesTheHouseOnResume() throws Exception {
        TestSupport.setUpMarket();
        // The Wood theme is downloaded through the market before the editor starts.
        ThemeMarketTest.download("Wood").finish();
        start();
        SettingsActivity.saveThemeName(mContext, "Wood", "");
        // The new theme is looked for only after this pause and resume, which is the step under
        // test.
        mController.pause().resume();
        TestSupport.waitFor(() -> "/data/data/com.welrerio.se/files/Wood/wall8.jpg"
                .equals(SEObject.getAppliedImage_JNI("wall8")));
        assertEquals("/data/data/com.welrerio.se/files/Wood/floor.jpg", SEObject.getAppliedImage_JNI("floor"));
        assertTrue(new SEObject(mScene, "light", 0).isVisible());

        applyDefaultTheme("base/home8/darkTexture");
        TestSupport.waitFor(() -> "base/home8/darkTexture/wall8.jpg".equals(SEObject.getAppliedImage_JNI("wall8")));
        assertEquals("base/home8/darkTexture/floor.jpg", SEObject.getAppliedImage_JNI("floor"));
        assertTrue(new SEObject(mScene, "light", 0).isVisible());

        applyDefaultTheme("base/home8/newTexture");
        TestSupport.waitFor(() -> "base/home8/newTexture/wall8.jpg".equals(SEObject.getAppliedImage_JNI("wall8")));
        // newTexture, unlike Wood and darkTexture, hides the light; the stub keeps visibility by
        // name, so a fresh SEObject named light reads it.
        assertFalse(new SEObject(mScene, "light", 0).isVisible());
    }

    /** Leaves the editor, applies a default theme from its preview and comes back. */
    private void applyDefaultTheme(String localPath) throws Exception {
        // The editor stays paused across the preview, so the new theme reaches it through the same
        // resume path as a saved theme name.
        mController.pause();
        Intent intent = new Intent(mContext, OnlinePreview.class);
        intent.putExtra("local_path", localPath);
        // Location and category are passed as enum ordinals; LOCAL with DEFAULT_THEME makes the
        // preview's button apply the bundled theme at local_path.
        intent.putExtra("location", GridFragment.Location.LOCAL.ordinal());
        intent.putExtra("category", GridFragment.Category.DEFAULT_THEME.ordinal());
        OnlinePreviewTest.open(intent).findViewById(R.id.download_or_apply).performClick();
        mController.resume();
    }
}
