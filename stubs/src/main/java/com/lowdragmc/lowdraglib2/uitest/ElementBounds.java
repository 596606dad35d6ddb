// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the box of an element on screen.
package com.lowdragmc.lowdraglib2.uitest;

public record ElementBounds(float x, float y, float width, float height) {
    public float centerX() {
        return x + width / 2f;
    }

    public float centerY() {
        return y + height / 2f;
    }
}
