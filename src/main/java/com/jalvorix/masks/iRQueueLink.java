/*
 * Singly linked queue node carrying a point, an entry direction and the next link in pNext.
 */
package com.jalvorix.masks;

import android.graphics.Point;

public class iRQueueLink {

    public enum Direction {
        kDirectionInvalid,
        kDirectionNone,
        kDirectionUp,
        kDirectionDown,
        kDirectionLeft,
        kDirectionRight
    }

    public iRQueueLink pNext;
    public Point point;
    public Direction entry_dir;
}
