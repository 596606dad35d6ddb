// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an element's 2D transform (translation, scale, rotation); nothing is drawn, so it only holds the values.
package com.lowdragmc.lowdraglib2.gui.ui.data;

import org.joml.Vector2f;

public class Transform2D {
    private final Vector2f translate = new Vector2f();
    private final Vector2f scale = new Vector2f(1f, 1f);
    private float rotation;

    public Vector2f translate() { return translate; }
    public Vector2f scale() { return scale; }
    public float rotation() { return rotation; }

    public Transform2D translate(float x, float y) { translate.set(x, y); return this; }
    public Transform2D scale(float x, float y) { scale.set(x, y); return this; }
    public Transform2D rotation(float degrees) { rotation = degrees; return this; }
}
