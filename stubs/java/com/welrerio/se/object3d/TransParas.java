/*
 * Stand-in for the SE 3D engine's transform parameters (com.welrerio.se.object3d.TransParas).
 */
package com.welrerio.se.object3d;

public class TransParas {
    public float[] mTranslate = { 0, 0, 0 };
    public float[] mScale = { 1, 1, 1 };
    /** angle, then the axis x, y, z */
    public float[] mRotate = { 0, 0, 0, 1 };
}
