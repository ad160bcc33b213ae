package com.welrerio.se.edit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.welrerio.se.R;
import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.SERenderView;
import com.welrerio.se.scene.SESceneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditHouseActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startsTheHouseSceneInItsWorkspace() throws Exception {
        EditHouseActivity activity = Robolectric.setupActivity(EditHouseActivity.class);
        SESceneManager manager = SESceneManager.getInstance();
        assertSame(manager.findScene("house"), manager.getCurrentScene());
        assertTrue(manager.getCurrentScene().isStarted());
        FrameLayout workspace = (FrameLayout) activity.findViewById(R.id.edit_house_workspace);
        assertSame(manager.getGLSurfaceView(), workspace.getChildAt(0));
        assertTrue(workspace.getChildAt(0) instanceof SERenderView);
    }
}
