/*
 * Holds the placement and blending settings of one layer: an offset and a scale as PointF pairs, a
 * rotation angle, an opacity and an iRBlendMode. CopyFrom duplicates another instance with fresh
 * PointF objects. writeMap and readMap move the values through a String-keyed map under the k*Key
 * names. equalsTo compares two instances with a small tolerance on each float.
 */
package com.jalvorix.gpuutil;

import android.graphics.PointF;

import java.util.Map;

public class iRBlendInfo {
    public PointF _offset = new PointF();
    public PointF _scale = new PointF();
    public float _angle;
    public float _alpha;
    public iRBlendMode _blendMode;

    /**
     * Keeps the caller's PointF itself, not a copy, so a later readMap writes offset values into
     * that same object; setScale below behaves the same way.
     */
    public void setOffset(PointF offset) { _offset = offset; }
    public PointF getOffset() { return _offset; }

    public void setScale(PointF scale) { _scale = scale; }
    public PointF getScale() { return _scale; }

    public void setAngle(float angle) { _angle = angle; }
    public float getAngle() { return _angle; }

    public void setAlpha(float alpha) { _alpha = alpha; }
    public float getAlpha() { return _alpha; }

    public void setBlendMode(iRBlendMode blendMode) { _blendMode = blendMode; }
    public iRBlendMode getBlendMode() { return _blendMode; }

    /**
     * Allocates new PointF objects so the copy and the source never share offset or scale; other
     * and both of its points must be non-null.
     */
    public void CopyFrom(iRBlendInfo other) {
        _blendMode = other._blendMode;
        _alpha = other._alpha;
        _angle = other._angle;
        _offset = new PointF(other._offset.x, other._offset.y);
        _scale = new PointF(other._scale.x, other._scale.y);
    }

    static final String kBlendModeKey = "blendMode";
    static final String kAngleKey = "angle";
    static final String kAlphaKey = "alpha";
    static final String kOffsetXKey = "offsetX";
    static final String kOffsetYKey = "offsetY";
    static final String kScaleXKey = "scaleX";
    static final String kScaleYKey = "scaleY";

    /**
     * Floats are autoboxed to Float, which is the type readMap casts back to; readMap expects the
     * blend mode entry to be an Integer.
     */
    public void writeMap(Map<String, Object> s) {
        s.put(kBlendModeKey, iRGLUtil.convertBlendModeToInt(this._blendMode));
        s.put(kAngleKey, this._angle);
        s.put(kAlphaKey, _alpha);
        s.put(kOffsetXKey, this._offset.x);
        s.put(kOffsetYKey, this._offset.y);
        s.put(kScaleXKey, this._scale.x);
        s.put(kScaleYKey, this._scale.y);
    }

    /**
     * A missing key leaves that field as it was, so a partial map updates only the values it
     * holds; a value of another boxed type, such as a Double, makes the cast throw
     * ClassCastException.
     */
    public void readMap(Map<String, Object> m) {
        Integer blendMode = (Integer)m.get(kBlendModeKey);
        if (blendMode != null) {
            this._blendMode = iRGLUtil.convertIntToBlendMode(blendMode);
        }
        Float angle = (Float)m.get(kAngleKey);
        if (angle != null) {
            this._angle = angle;
        }
        Float alpha = (Float)m.get(kAlphaKey);
        if (alpha != null) {
            _alpha = alpha;
        }

        Float offsetX = (Float)m.get(kOffsetXKey);
        if (offsetX != null) {
            this._offset.x = offsetX;
        }
        Float offsetY = (Float)m.get(kOffsetYKey);
        if (offsetY != null) {
            this._offset.y = offsetY;
        }

        Float scaleX = (Float)m.get(kScaleXKey);
        if (scaleX != null) {
            this._scale.x = scaleX;
        }

        Float scaleY = (Float)m.get(kScaleYKey);
        if (scaleY != null) {
            this._scale.y = scaleY;
        }
    }

    /**
     * Blend modes must be the same constant, while each float may differ by up to 0.0001, so alpha
     * 0.50000 and 0.50005 count as equal.
     */
    public boolean equalsTo(iRBlendInfo other) {
        if (_blendMode != other._blendMode) { return false; }
        if (Math.abs(this._alpha - other._alpha) > 0.0001) { return false; }
        if (Math.abs(this._angle - other._angle) > 0.0001) { return false; }
        if (Math.abs(this._offset.x - other._offset.x) > 0.0001) { return false; }
        if (Math.abs(this._offset.y - other._offset.y) > 0.0001) { return false; }
        if (Math.abs(this._scale.x - other._scale.x) > 0.0001) { return false; }
        if (Math.abs(this._scale.y - other._scale.y) > 0.0001) { return false; }
        return true;
    }
}
