/*
 * Builds a 3D house group whose floor and wall pieces open a selection dialog when tapped, and
 * re-skins the house when the app theme changes. initStatus must run after mModelInfo is set,
 * because it reads the child names and the local transform from it. On resume, a changed theme
 * leads to changeImage. changeImage queries the image table for the new theme and hands the rows
 * to loadImageItemOneByOne, which applies them in sequence.
 */
package com.welrerio.se.edit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.welrerio.se.LoadResThread;
import com.welrerio.se.event.SECommand;
import com.welrerio.se.home3d.ModelInfo;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SettingsActivity;
import com.welrerio.se.object3d.SEObject;
import com.welrerio.se.object3d.SEObjectGroup;
import com.welrerio.se.object3d.TransParas;
import com.welrerio.se.scene.SE3DScene;
import com.welrerio.se.scene.SESceneManager;
import com.welrerio.se.widget3d.House;

import java.util.List;

public class EditHouse extends SEObjectGroup {
	/**
	 * Must be assigned before initStatus, and its mChildNames needs at least ten entries: index 0
	 * is the floor, 1 the light and 2 through 9 the walls.
	 */
	public ModelInfo mModelInfo;
	private SEObject mLight;
	/**
	 * Set from the settings in initStatus and compared on each resume; "white" hides the light,
	 * any other name shows it.
	 */
	private String mCurrentTheme;
	public EditHouse(SE3DScene scene, String name, int id) {
		super(scene, name, id);
	}

	public void initStatus(final SE3DScene scene) {
		setIsEntirety_JNI(true);
		// The transform is applied only when the model info carries one; otherwise the group keeps
		// its current local transform.
		TransParas trans = mModelInfo.mLocalTrans;
		if (trans != null) {
			setLocalTranslate(trans.mTranslate);
			setLocalScale(trans.mScale);
			setLocalRotate(trans.mRotate);
		}
		// The light is created with this group's mIndex, while the floor and wall children below
		// use 0.
		mLight = new SEObject(getScene(), mModelInfo.mChildNames[1], mIndex);
		mLight.setBlendingable(true, true);
		mCurrentTheme = SettingsActivity.getThemeName(getContext());
		
		// changeImage repeats this same rule, so the light's visibility follows every theme
		// switch.
		if (mCurrentTheme.equals("white")) {
			mLight.setVisible(false, true);
		}else {
			mLight.setVisible(true, true);
		}
		
		SEObject child = new SEObject(getScene(), mModelInfo.mChildNames[0], 0);
		child.setIsEntirety_JNI(true);
		child.setIsAlphaPress(false);
		// Tapping the floor sends a TYPE_FLOOR request with the tapped object's own image name to
		// the scene's DIALOG_SELETE_SCENE handler.
		child.setOnClickListener(new OnTouchListener() {
			@Override
			public void run(SEObject obj) {
				Bundle data = new Bundle();
				data.putInt(EditHouseScene.MSG_CONTENT_TYPE, EditHouseScene.TYPE_FLOOR);
				data.putString(EditHouseScene.MSG_CONTENT_IMAGE, obj.getImageName_JNI());
				getScene().handleMessage(EditHouseScene.DIALOG_SELETE_SCENE, data);
			}
		});
		addChild(child, false);
		
		// Eight wall pieces read names 2 through 9: i = 0 reads mChildNames[2] and i = 7 reads
		// mChildNames[9]. Each wall sends TYPE_WALL with its own image name.
		for (int i = 0; i < 8; i++) {
			child = new SEObject(getScene(), mModelInfo.mChildNames[i + 2], 0);
			child.setIsEntirety_JNI(true);
			child.setIsAlphaPress(false);
			child.setOnClickListener(new OnTouchListener() {
				@Override
				public void run(SEObject obj) {
					Bundle data = new Bundle();
					data.putInt(EditHouseScene.MSG_CONTENT_TYPE, EditHouseScene.TYPE_WALL);
					data.putString(EditHouseScene.MSG_CONTENT_IMAGE, obj.getImageName_JNI());
					getScene().handleMessage(EditHouseScene.DIALOG_SELETE_SCENE, data);
				}
			});
			addChild(child, false);
		}
	}

	private void changeImage() {
		// The model id is joined into the SQL text, while the theme is bound as the ? argument.
		// The rows are therefore those of this model under the current theme.
		String selection = "_id=" + mModelInfo.mID + " and themeName=?";
		SEHomeDataBaseHelper helper = SEHomeDataBaseHelper
				.getInstance(SESceneManager.getInstance().getContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("image_info", null, selection, new String[] { mCurrentTheme }, null, null, null);
		ModelInfo.ImageInfo info = new ModelInfo.ImageInfo();
		info.mThemeName = mCurrentTheme;
		// With a null cursor, nothing is loaded and the light's visibility stays as it was.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ModelInfo.ImageItem item = new ModelInfo.ImageItem();
				item.mImageName = cursor.getString(cursor.getColumnIndexOrThrow("imageName"));
				item.mPath = cursor.getString(cursor.getColumnIndexOrThrow("imagePath"));
				item.mNewPath = cursor.getString(cursor.getColumnIndexOrThrow("imageNewPath"));
				// A row whose item already matches an entry via contains() is skipped, so each
				// image is applied only once.
				if (!info.mImageItems.contains(item)) {
					info.mImageItems.add(item);
				}
			}
			cursor.close();
			// Starts at index 0. The call can return before every image is applied, when an image
			// must first be loaded in the background, so the light switch below may run before the
			// images finish.
			loadImageItemOneByOne(getScene(), 0, info.mImageItems);
	
			if (mCurrentTheme.equals("white")) {
				mLight.setVisible(false, true);
			}else {
				mLight.setVisible(true, true);
			}
		}
	}
	
	// Applies the images in order; missing image data is loaded off the render thread first.
	private void loadImageItemOneByOne(final SE3DScene scene, final int index, final List<ModelInfo.ImageItem> items) {
		// Recursion ends when index reaches the list size; an empty list does nothing.
		if (index < items.size()) {
			final ModelInfo.ImageItem item = items.get(index);
			
			// A cached image is applied and the next index follows at once on this thread. A
			// missing one is decoded on LoadResThread, then an SECommand for the scene registers
			// the data, applies it and only then moves on. So with A cached and B not, A is
			// applied right away and B after its decode, always in list order.
			boolean isExist = SEObject.isImageExist_JNI(item.mNewPath);
			if (!isExist) {
				LoadResThread.getInstance().process(new Runnable() {
					@Override
					public void run() {
						final int data = SEObject.loadImageData_JNI(item.mNewPath);
						new SECommand(scene) {
							@Override
							public void run() {
								SEObject.addImageData_JNI(item.mNewPath, data);
								SEObject.applyImage_JNI(item.mImageName, item.mNewPath);
								loadImageItemOneByOne(scene, index+1, items);
							}
						}.execute();
					}
				});
			} else {
				SEObject.applyImage_JNI(item.mImageName, item.mNewPath);
				loadImageItemOneByOne(scene, index+1, items);
			}
		}
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		String theme = SettingsActivity.getThemeName(getContext());
		// Only a theme name that differs from the stored one triggers a reload; an equal name does
		// nothing.
		if (!mCurrentTheme.equals(theme)) {
			// The outgoing theme is copied onto the "home8" scene's House object, if that scene
			// exists, before mCurrentTheme is overwritten below.
			SE3DScene scene = SESceneManager.getInstance().findScene("home8");
			if (scene != null) {
				House house = (House) scene.findObject("House");
				house.mCurrentTheme = mCurrentTheme;
			}
			
			// Must be updated before changeImage, because both the query and the light switch read
			// mCurrentTheme.
			mCurrentTheme = theme;
			changeImage();
		}
	}
}
