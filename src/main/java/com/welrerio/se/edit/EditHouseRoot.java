package com.welrerio.se.edit;

import com.welrerio.se.object3d.SEObjectGroup;
import com.welrerio.se.scene.SE3DScene;

/**
 * The root group of the edit scene.
 */
public class EditHouseRoot extends SEObjectGroup {
    public EditHouseRoot(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    /** Turns the house around the vertical axis by angle degrees. */
    public void setRotate(float angle) {
        // The angle comes first, then the axis 0, 0, 1 the house turns around.
        setLocalRotate(new float[] { angle, 0, 0, 1 });
    }
}
