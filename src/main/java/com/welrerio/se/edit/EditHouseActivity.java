/*
 * Hosts the house-editing screen as a portrait activity. It puts a render view and a hint text at
 * the bottom into the workspace frame, and routes menus, dialogs, the menu key and activity
 * results to the shared SESceneManager. onCreate and onResume both register this activity, its
 * handler and the "house" scene with the manager. onResume also hands over the render view and
 * resumes the manager before the view; onPause pauses them in the same order. Usage analytics are
 * reported on resume and pause.
 */
package com.welrerio.se.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnCreateContextMenuListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.welrerio.se.R;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.home3d.SERenderView;
import com.welrerio.se.scene.SESceneManager;
import com.umeng.analytics.MobclickAgent;

public class EditHouseActivity extends Activity
		implements
			OnCreateContextMenuListener {
	private SERenderView mRenderView;
	private Handler mHandler;
	private SESceneManager mSESceneManager;
	public boolean mIsLeave = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.edit_wall_activity);
		mSESceneManager = SESceneManager.getInstance();
		mSESceneManager.setGLActivity(this);
		// Created on the UI thread, so anything the manager posts through it runs on the main
		// thread.
		mHandler = new Handler();
		mSESceneManager.setHandler(mHandler);
		mSESceneManager.setCurrentScene("house");
		initView();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// In this and the three menu callbacks below, super is still called but its result is
		// dropped; the manager's return value decides.
		super.onMenuOpened(featureId, menu);
		return mSESceneManager.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return mSESceneManager.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return mSESceneManager.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item); 
		return mSESceneManager.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id is built by the manager; none is created here.
		return mSESceneManager.onCreateDialog(id);
	}

	private void initView() {
		mRenderView = new SERenderView(this, false);
		// With RENDERMODE_WHEN_DIRTY, a frame is drawn only when a render is requested, not
		// continuously.
		mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.edit_house_workspace);
		// The render view is added first, so the hint text added later draws on top of it.
		frameLayout.addView(mRenderView);

		TextView tv = new TextView(this);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setText(R.string.edit_wall_toast);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		Configuration cfg = new Configuration();
		Settings.System.getConfiguration(getContentResolver(), cfg);
		// Size 22 is in sp and overrides the size from the Medium text appearance set above.
		tv.setTextSize(22);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A MATCH_PARENT width with BOTTOM gravity stretches the hint across the bottom edge of
		// the frame.
		lp.gravity = Gravity.BOTTOM;
		tv.setLayoutParams(lp);
		frameLayout.addView(tv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registration repeats on every resume, not just in onCreate, so the shared manager again
		// points at this activity's handler, view and scene before onActivityResume runs.
		mSESceneManager.setHandler(mHandler);
		mSESceneManager.setCurrentScene("house");
		mSESceneManager.setGLSurfaceView(mRenderView);
		mSESceneManager.setGLActivity(this);
		mSESceneManager.onActivityResume();

		if (mRenderView != null) {
			mRenderView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mSESceneManager.onActivityPause();
		if (mRenderView != null) {
			mRenderView.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only requests a garbage collection once the activity stops; the runtime may ignore the
		// request.
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (SEHomeUtils.DEBUG)
			Log.d("WELRERIO", "keyCode = " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key goes to the manager first and then still to the default handling, whose
			// result is returned.
			mSESceneManager.handleMenuKey();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSESceneManager.onActivityResult(requestCode, resultCode, data);
	}
}
