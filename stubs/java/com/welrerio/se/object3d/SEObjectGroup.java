/*
 * Stand-in for the SE 3D engine's object group (com.welrerio.se.object3d.SEObjectGroup):
 * an object with children; resume and pause reach every child.
 */
package com.welrerio.se.object3d;

import com.welrerio.se.scene.SE3DScene;

import java.util.ArrayList;
import java.util.List;

public class SEObjectGroup extends SEObject {
    private final List<SEObject> mChildren = new ArrayList<SEObject>();

    public SEObjectGroup(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    public void addChild(SEObject child, boolean create) {
        mChildren.add(child);
    }

    @Override
    public SEObject findObject(String name) {
        if (name.equals(mName)) {
            return this;
        }
        for (SEObject child : mChildren) {
            SEObject found = child.findObject(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void onActivityResume() {
        for (SEObject child : new ArrayList<SEObject>(mChildren)) {
            child.onActivityResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (SEObject child : new ArrayList<SEObject>(mChildren)) {
            child.onActivityPause();
        }
    }
}
