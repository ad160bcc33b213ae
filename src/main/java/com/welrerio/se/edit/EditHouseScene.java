/*
 * Lets the user replace a texture of the house model with a picture from the gallery or camera, or
 * put back the stored path, while showing that house in its own edit scene. handleMessage records
 * the image name, crop aspect and save path, then shows the menu dialog. The dialog's first two
 * choices launch external activities that write to one temp file, and onActivityResult turns that
 * file into a square JPEG in the theme folder. The third choice reapplies the stored path. Image
 * decoding runs on LoadResThread, engine calls are queued as SECommand objects, and database
 * writes go through UpdateDBThread.
 */
package com.welrerio.se.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.welrerio.se.LoadResThread;
import com.welrerio.se.R;
import com.welrerio.se.UpdateDBThread;
import com.welrerio.se.event.SECommand;
import com.welrerio.se.home3d.ModelInfo;
import com.welrerio.se.home3d.ModelInfo.ImageItem;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.home3d.SettingsActivity;
import com.welrerio.se.object3d.SEObject;
import com.welrerio.se.scene.SE3DScene;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;

public class EditHouseScene extends SE3DScene {

    /**
     * Used both as the message id that handleMessage accepts and as the dialog id passed to
     * showDialog, so one value drives both steps.
     */
    public static final int DIALOG_SELETE_SCENE = 100;

    /**
     * Read from the MSG_CONTENT_TYPE entry of the message Bundle; any other value leaves the
     * previous crop aspect in place.
     */
    public static final int TYPE_WALL = 0;
    public static final int TYPE_FLOOR = 1;

    public static final String MSG_CONTENT_IMAGE = "image";
    public static final String MSG_CONTENT_TYPE = "type";

    /**
     * The camera path ends by relaunching the crop under REQUEST_CODE_SELECT_IMAGE, so both
     * sources finish in the same decode-and-save branch.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 1000;
    private static final int REQUEST_CODE_CAMERA = 1001;

    private EditHouse mEditHouse;
    private EditHouseRoot mRoot;
    private SE3DScene mHomeScene;

    /**
     * Sent as aspectX/aspectY to the crop activity; the constructor sets the wall pair and each
     * message resets it.
     */
    private int mImgSizeX;
    private int mImgSizeY;

    /**
     * Full target path inside the theme folder. It is assigned only in handleMessage, so a result
     * that arrives before any message would find it null.
     */
    private String mSaveImagePath;
    private String mCurrentTheme;
    private String mCurrentImage;

    /**
     * Scratch file shared by gallery crop, camera capture and the result handler; each new pick
     * overwrites the last one.
     */
    private File mSdcardTempFile;

    public EditHouseScene(String name) {
        super(name);

        // The directory must exist before external activities are asked to write the temp file
        // into it.
        File sdcard = new File(SEHomeUtils.SDCARD_PATH);
        if (!sdcard.exists()) {
            sdcard.mkdirs();
        }

        mSdcardTempFile = new File(SEHomeUtils.SDCARD_PATH + "/.tempimage");
        mImgSizeX = 209;
        mImgSizeY = 256;
    }

    @Override
    public void handleMessage(int id, Object obj) {
        switch (id) {
            case DIALOG_SELETE_SCENE:
                Bundle msg = (Bundle) obj;
                mCurrentImage = msg.getString(MSG_CONTENT_IMAGE);
                switch (msg.getInt(MSG_CONTENT_TYPE)) {
                    case TYPE_WALL:
                        mImgSizeX = 209;
                        mImgSizeY = 256;
                        break;

                    case TYPE_FLOOR:
                        mImgSizeX = 256;
                        mImgSizeY = 256;
                        break;
                }

                // Rebuilt on every message, so the save path follows the current theme; e.g. theme
                // "t" and image "a.jpg" give ".../files/t/a.jpg".
                mCurrentTheme = SettingsActivity.getThemeName(mContext);
                String themeFolder = "/data/data/com.welrerio.se/files/" + mCurrentTheme;
                File f = new File(themeFolder);
                if (!f.exists()) {
                    f.mkdirs();
                }
                mSaveImagePath = themeFolder + "/" + mCurrentImage;
                // Shows the menu that onCreateDialog builds; the fields set above must already
                // hold this request's values when the user picks an item.
                showDialog(DIALOG_SELETE_SCENE);
                break;
        }
    }

    @Override
    public void onSceneStart() {
        SESceneManager.setMainScene_JNI(mSceneName);
        // The home scene may be absent, in which case the edit view keeps its default rotation and
        // onActivityPause copies nothing back.
        mHomeScene = SESceneManager.getInstance().findScene("home8");

        mRoot = new EditHouseRoot(this, "root_house_scene", 0);
        setContentObject(mRoot);

        if (mHomeScene != null) {
            float angle = mHomeScene.mSceneInfo.mWallAngle;
            mRoot.setRotate(angle);
        }
        // Only the first matching row is used to build the house model.
        String where = "type='House' and sceneName='home8'";
        Context context = mSESceneManager.getContext();
        SEHomeDataBaseHelper helper = SEHomeDataBaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cs = db.query("model_info", null, where, null, null, null, null);
        if (cs.moveToFirst()) {
            final ModelInfo modelInfo = ModelInfo.CreateFromDB(cs);
            modelInfo.mName = "edit_house";
            modelInfo.mSceneName = mSceneName;
            // The model is loaded through LoadResThread and attached by a later SECommand, so
            // mEditHouse stays null until that command runs.
            LoadResThread.getInstance().process(new Runnable() {
                @Override
                public void run() {
                    modelInfo.load3DMAXModel(EditHouseScene.this);
                    new SECommand(EditHouseScene.this) {
                        @Override
                        public void run() {
                            modelInfo.add3DMAXModel(EditHouseScene.this, mRoot);
                            mEditHouse = new EditHouse(EditHouseScene.this, modelInfo.mName, 0);
                            mEditHouse.mModelInfo = modelInfo;
                            mRoot.addChild(mEditHouse, false);
                            mEditHouse.initStatus(EditHouseScene.this);
                        }
                    }.execute();
                }
            });

        }
        // Closing here is safe for the posted work because ModelInfo was already built from the
        // row before the Runnable was queued.
        cs.close();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (mHomeScene != null) {
            // Hands the edit scene's wall angle back to the home scene, mirroring the copy made in
            // onSceneStart.
            mHomeScene.mSceneInfo.mWallAngle = mSceneInfo.mWallAngle;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SELETE_SCENE:
                dialog = new AlertDialog.Builder(mSESceneManager.getGLActivity()).setTitle(R.string.edit_wall_menu_title)
                        .setItems(R.array.edit_wall_menu_item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // whichButton is the item index in R.array.edit_wall_menu_item;
                                // indices other than 0, 1 and 2 do nothing.
                                switch (whichButton) {
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        // The crop result is written to mSdcardTempFile through
                                        // the "output" extra, and onActivityResult reads that
                                        // file, not the returned Intent.
                                        intent.putExtra("crop", "true");
                                        intent.putExtra("aspectX", mImgSizeX);
                                        intent.putExtra("aspectY", mImgSizeY);
                                        intent.putExtra("output", Uri.fromFile(mSdcardTempFile));
                                        intent.putExtra("outputFormat", "JPEG");
                                        mSESceneManager.startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
                                        break;

                                    case 1:
                                        // The camera writes the full photo to the temp file;
                                        // cropping happens only after RESULT_OK comes back.
                                        Uri u = Uri.fromFile(mSdcardTempFile);
                                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, u);
                                        mSESceneManager.startActivityForResult(intent1, REQUEST_CODE_CAMERA);
                                        break;

                                    case 2:
                                        // Looks up the stored paths for the current theme and
                                        // image so that the stored original can be applied again.
                                        String where = "themeName=? and imageName=?";
                                        String[] whereArgs = new String[] { String.valueOf(mCurrentTheme),
                                                String.valueOf(mCurrentImage) };
                                        SESceneManager sm = SESceneManager.getInstance();
                                        Context context = sm.getContext();
                                        SEHomeDataBaseHelper helper = SEHomeDataBaseHelper.getInstance(context);
                                        SQLiteDatabase db = helper.getReadableDatabase();
                                        Cursor cs = db.query("image_info", null, where, whereArgs, null, null, null);
                                        final ImageItem imageItem = new ImageItem();
                                        imageItem.mImageName = mCurrentImage;
                                        // With no matching row, both path fields keep ImageItem's
                                        // defaults.
                                        if (cs.moveToFirst()) {
                                            imageItem.mPath = cs.getString(cs.getColumnIndexOrThrow("imagePath"));
                                            imageItem.mNewPath = cs.getString(cs.getColumnIndexOrThrow("imageNewPath"));
                                        }
                                        cs.close();
                                        // The new path is set to the stored original, so the
                                        // original is what gets applied and then written back as
                                        // imageNewPath.
                                        imageItem.mNewPath = imageItem.mPath;
                                        new SECommand(EditHouseScene.this) {
                                            @Override
                                            public void run() {
                                                // If the engine already holds data for that path it
                                                // is applied at once. Otherwise the data is loaded
                                                // on LoadResThread, and a second SECommand applies
                                                // it and registers it.
                                                boolean exist = SEObject.isImageExist_JNI(imageItem.mNewPath);
                                                if (exist) {
                                                    SEObject.applyImage_JNI(imageItem.mImageName, imageItem.mNewPath);
                                                } else {
                                                    LoadResThread.getInstance().process(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            final int image = SEObject.loadImageData_JNI(imageItem.mNewPath);
                                                            new SECommand(EditHouseScene.this) {
                                                                @Override
                                                                public void run() {
                                                                    SEObject.applyImage_JNI(imageItem.mImageName, imageItem.mNewPath);
                                                                    SEObject.addImageData_JNI(imageItem.mNewPath, image);
                                                                }
                                                            }.execute();
                                                        }
                                                    });
                                                }
                                            }
                                        }.execute();
                                        // Runs right after queuing the command, so the database is
                                        // updated without waiting for the image to load.
                                        updateImageDB(imageItem.mImageName, imageItem.mNewPath);
                                        break;
                                }
                            }
                        }).create();

                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    final ImageItem imageItem = new ImageItem();
                    imageItem.mImageName = mCurrentImage;
                    imageItem.mNewPath = mSaveImagePath;
                    LoadResThread.getInstance().process(new Runnable() {
                        @Override
                        public void run() {
                            // Two-pass decode: the first pass reads only the bounds into opts, and
                            // those bounds feed the sample size used by the real decode.
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(mSdcardTempFile.getAbsolutePath(), opts);
                            opts.inSampleSize = SEHomeUtils.computeInitialSampleSize(opts, -1, 262144);
                            opts.inJustDecodeBounds = false;
                            Bitmap b = BitmapFactory.decodeFile(mSdcardTempFile.getAbsolutePath(), opts);
                            if (b != null) {
                                // The square side comes from the image height and is capped at
                                // 512, so every saved texture is square with a side of at most
                                // 512.
                                int size = SEHomeUtils.higherPower2(b.getHeight());
                                if (size > 512) {
                                    size = 512;
                                }
                                Bitmap desB = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                                Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                                // Width scaled to fill the full height, then centred. For a
                                // 300x400 bitmap where size is 512: dw = 300*512/400 = 384, dx =
                                // 64, and desRect is (64,0,448,512). A wider image gives a
                                // negative dx, and its sides fall outside the canvas.
                                int dw = b.getWidth() * size / b.getHeight();
                                int dx = (size - dw) / 2;
                                Rect desRect = new Rect(dx, 0, (size + dw) / 2, size);
                                Canvas c = new Canvas(desB);
                                c.drawBitmap(b, srcRect, desRect, null);
                                // The source is recycled once drawn, and desB once saved, to free
                                // the bitmaps before the next load.
                                b.recycle();
                                SEHomeUtils.saveBitmap(desB, imageItem.mNewPath, CompressFormat.JPEG);
                                desB.recycle();

                                // load New Bitmap.
                                final int image = SEObject.loadImageData_JNI(imageItem.mNewPath);
                                // A zero handle is treated as a failed load; the database and the
                                // applied image are then left unchanged.
                                if (image != 0) {
                                    updateImageDB(imageItem.mImageName, imageItem.mNewPath);
                                    new SECommand(EditHouseScene.this) {
                                        @Override
                                        public void run() {
                                            SEObject.applyImage_JNI(imageItem.mImageName, imageItem.mNewPath);
                                            SEObject.addImageData_JNI(imageItem.mNewPath, image);
                                        }
                                    }.execute();
                                }
                                System.gc();
                            }
                        }
                    });
                }
                break;

            case REQUEST_CODE_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Sends the camera photo through the crop activity with the same temp file as
                    // input and output, and tags it with REQUEST_CODE_SELECT_IMAGE so it ends in
                    // the decode branch above.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    Uri u = Uri.fromFile(mSdcardTempFile);
                    intent.setDataAndType(u, "image/*");
                    intent.putExtra("output", Uri.fromFile(mSdcardTempFile));
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", mImgSizeX);
                    intent.putExtra("aspectY", mImgSizeY);
                    intent.putExtra("outputFormat", "JPEG");
                    mSESceneManager.startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
                }
                break;
        }
    }

    /**
     * Runs on UpdateDBThread and reads mCurrentTheme when the Runnable runs, not when it is
     * queued. It only updates existing rows, so an image with no row in image_info is left
     * unrecorded.
     */
    private void updateImageDB(final String imageName, final String newPath) {
        UpdateDBThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                String table = "image_info";
                ContentValues values = new ContentValues();
                values.put("imageNewPath", newPath);
                String where = "imageName=? and themeName=?";
                String[] whereArgs = new String[] { String.valueOf(imageName), String.valueOf(mCurrentTheme) };
                SEHomeDataBaseHelper help = SEHomeDataBaseHelper.getInstance(getContext());
                help.getWritableDatabase().update(table, values, where, whereArgs);
            }
        });
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        setStatus(2, false);
        setStatus(1, false);
    }

    @Override
    public boolean dispatchEventToOptionMenu(MotionEvent me) {
        // Returns false for every event.
        return false;
    }
}
