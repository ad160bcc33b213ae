/*
 * A named object group of a scene that also records the name of its current theme.
 */
package com.welrerio.se.widget3d;

import com.welrerio.se.object3d.SEObjectGroup;
import com.welrerio.se.scene.SE3DScene;

/**
 * The house of the home scene.
 */
public class House extends SEObjectGroup {
    public String mCurrentTheme;

    public House(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }
}
