/*
 * Queue entry recording one touch position and whether it began, moved, ended or was cancelled.
 */
package com.jalvorix.masks;

import android.graphics.Point;

public class iRTouchEventQueueNode {
    public enum TouchType
    {
        kTouchTypeBegan,
        kTouchTypeMoved,
        kTouchTypeEnded,
        kTouchTypeCancelled
    };

    public Point point;
    public TouchType touchType;
}
