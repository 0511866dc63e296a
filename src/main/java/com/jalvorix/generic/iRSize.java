/*
 * Holds a mutable float width and height, with a copy constructor, an exact equality test, a zero
 * check and larger or smaller dimension accessors.
 */
package com.jalvorix.generic;

public class iRSize {
    public float width;
    public float height;

    public iRSize(float w, float h) {
        width = w;
        height = h;
    }

    public iRSize(iRSize otherSize) {
        width = otherSize.width;
        height = otherSize.height;
    }

    /**
     * Compares both fields with exact float equality, with no tolerance.
     */
    public boolean equalsTo(iRSize otherSize) {
        return(width == otherSize.width && height == otherSize.height);
    }

    /**
     * True only when both sides are zero, so a 0 by 5 size is not zero.
     */
    public boolean isSizeZero() {
        return(width == 0 && height == 0);
    }

    public float getMax() {
        return Math.max(width, height);
    }

    public float getMin() {
        return Math.min(width, height);
    }

};
