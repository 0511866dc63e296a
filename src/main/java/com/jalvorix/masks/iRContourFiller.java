/*
 * Marks the shape found from a seed point in a buffer of 4-byte pixels, reading channel 0 and
 * writing alpha, channel 3. floodFill clears channel 0 on the border, climbs to the shape's upper
 * edge and confirms with a 4-way walk that the edge closes. It then walks the clear pixels around
 * the shape 8-way, inverting alpha from a fixed start column to each point where the walk changes
 * row. A second pass along that path finds clear pixels at alpha 0 and inverts alpha inside the
 * set areas beside them, whose walks keep separate m_ptIsl history.
 */
package com.jalvorix.masks;

import android.graphics.Point;
import android.util.Log;

import com.jalvorix.generic.iRImage;

/**
 * All working state lives in fields that floodFill overwrites on entry, so one instance must not
 * run two fills at the same time.
 */
public class iRContourFiller {
    public boolean signal;
    /**
     * Set at the start of floodFill; every other method reads this image's buffer, so they only
     * work when called from inside that call.
     */
    private iRImage         mImage;
    /**
     * Last valid row and column index; the step helpers refuse moves past them, and padImage and
     * unpadImage use them to reach the bottom row and the right column.
     */
    private int             mHeightMax;
    private int             mWidthMax;
    private int             mWidth;
    private int             mHeight;
    /**
     * Row length in pixels, equal to mWidth; multiplied by 4 it is the byte distance from a pixel
     * to the one below. Example: a width of 640 puts (x, y+1) 2560 bytes after (x, y).
     */
    private int             mYPixelDistance;

    /**
     * Row history of the outer walk, shared by runLineFrom and runIslandFinderFrom: m_ptLast and
     * m_ptLast_of_Last hold the previous two points, m_ptSame the latest point of a run on one
     * row, m_ptBefSame and m_ptAfSame the points just before and after that run, and m_ptStartX
     * the reference column that every span starts from. traverseContourFrom and runIslandFinder
     * reset it before walking.
     */
    private boolean         m_bInSameX;
    private boolean         m_bInSameY;
    private int             m_ptAfSameX;
    private int             m_ptAfSameY;
    private int             m_ptBefSameX;
    private int             m_ptBefSameY;
    private int             m_ptSameX;
    private int             m_ptSameY;
    private int             m_ptStartX;
    private int             m_ptStartY;
    private int             m_ptLastX;
    private int             m_ptLastY;
    private int             m_ptLast_of_LastX;
    private int             m_ptLast_of_LastY;

    /**
     * The same history for island walks. It is kept apart because removeIslandFrom runs from
     * inside runIslandFinderFrom, which still reads m_ptSameY, m_ptLastY and m_ptStartX in its
     * loops and updates its own history only after them.
     */
    private boolean         m_bIslInSameX;
    private boolean         m_bIslInSameY;
    private int             m_ptIslAfSameX;
    private int             m_ptIslAfSameY;
    private int             m_ptIslBefSameX;
    private int             m_ptIslBefSameY;
    private int             m_ptIslSameX;
    private int             m_ptIslSameY;
    private int             m_ptIslStartX;
    private int             m_ptIslStartY;
    private int             m_ptIslLastX;
    private int             m_ptIslLastY;
    private int             m_ptIslLast_of_LastX;
    private int             m_ptIslLast_of_LastY;

    /**
     * Counts calls to findContourEdgeAndMarkIsland that pass its channel 1 check; floodFill sets
     * it to zero just before the island pass.
     */
    private int             mNumIslands;
    /**
     * Set by floodFill to the clear pixel just above the shape's upper edge in the seed column,
     * the point where every 8-way walk of the outline starts.
     */
    public Point seedPoint;
    /**
     * After a step the cursor's dir names the side it came from: moving up sets kBottom, moving
     * down-right sets kTL. kNone has no case in either neighbour search, so a search from it
     * fails.
     */
    private enum iRDir {
        kNone,
        kLeft,
        kRight,
        kTop,
        kBottom,
        kTL,
        kBL,
        kBR,
        kTR
    }

    /**
     * Cursor handed to the step helpers. On success they update x, y, pixelIndex and dir in place;
     * on failure they leave it as it was, so callers copy their locals in before a step and back
     * out after it. pixelIndex is the byte offset of channel 0 of (x, y).
     */
    private class iRVectorInfo {
        public byte[]   pixels;
        public int      x;
        public int      y;
        public iRDir dir;
        public int  pixelIndex;
    }

    public void floodFill( iRImage image, Point seedPoint, int fillMode ) {
        int x = seedPoint.x, y = seedPoint.y;

        // The size fields are refreshed on each call because the helpers read them rather than the
        // image, and the buffer is treated as 4 bytes per pixel in rows of mWidth pixels.
        this.mImage         = image;
        this.mHeightMax     = (int)this.mImage.getSize().height - 1;
        this.mWidthMax      = (int)this.mImage.getSize().width - 1;
        this.mWidth         = (int)this.mImage.getSize().width;
        this.mHeight        = (int)this.mImage.getSize().height;
        this.mYPixelDistance = this.mWidth;

        byte[] pixels               = this.mImage.getByteBuffer();

        // Must run before any walk: with channel 0 zero on the border, set pixels never lie on the
        // image edge and the upward climb below stops by row 0 at the latest.
        this.padImage();     // This will prevent going out of image bounds while iterating

        /*
            Step 1: Traversing the contour.
         */
        while( true ) {
            // Recomputed on every pass because y changes when traverseTill sends the climb higher.
            int pixelIndex = this.mImage.getPixelIndex( x, y );

            // Go top while the first channel is set.
            while( y >= 0 ) {
                // Any nonzero channel 0 counts as set here, while traverseTill only steps onto
                // pixels whose channel 0 is exactly 0xFF.
                if ((pixels[pixelIndex] & 0xff) > 0) {
                    pixelIndex -= this.mYPixelDistance*4; // Going to the above pixel.
                    y--;
                }
                else
                    break;
            }
            // Undoes the step onto the clear pixel: for a set seed, y now holds the topmost set
            // pixel of its vertical run. Example: set pixels on rows 40 to 60 and a seed on row 55
            // leave y at 40.
            y+=1;

            // traverseTill returns y itself when the outline around this pixel closes without
            // passing column x above y; otherwise it returns that higher row and the climb
            // restarts from it. Each restart begins on a smaller row, so the loop ends.
            int testY = this.traverseTill( x, y );
            if( testY == y ) {
                // Contour found.
                y -= 1;
                // After the decrement y is the clear pixel that stopped the climb, the start for
                // the outline walks.
                this.seedPoint = new Point( x, y );
                // Inverts alpha along row spans bounded by the walk around the shape, then sets
                // the walked pixels' own alpha to 0xFF.
                traverseContourFrom( x, y );
                // Reset here so the count covers only this call's island pass.
                this.mNumIslands = 0;
                // Must follow traverseContourFrom, since it looks along the same path for clear
                // pixels the first pass left at alpha 0.
                runIslandFinder( x, y );

                // Runs after every alpha write, so the border takes its inner neighbour's final
                // alpha when that is 0.
                this.unpadImage();
                return;
            }
            // Continue searching upwards from where the traversal ended.
            y = testY;
        }
    }

    /**
     * Sets alpha to 0 over the 100-by-100 block whose top-left corner is (x1, y1). Indices are not
     * clamped, so the whole block must lie inside the image.
     */
    private void mark( int x1, int y1 ) {
        byte[] pixels = this.mImage.getByteBuffer();
        for( int y=y1; y<y1+100; y++ ) {
            for( int x=x1; x<x1+100; x++ ) {
                int pixelIndex = this.mImage.getPixelIndex(x, y);
                pixels[pixelIndex+3] = 0;
            }
        }
    }

    /**
     * Writes 0 to channel 0 of every pixel on the first and last row and column. Nothing restores
     * these values, since unpadImage only touches alpha, so channel 0 of the border is still zero
     * after floodFill returns.
     */
    private void padImage() {
        byte[] pixels = this.mImage.getByteBuffer();

        /* 1. top & bottom rows */
        int values = 0;
        // The top row is written from byte 0 onward, each step of 4 bytes moving one pixel right.
        for( int i=0; i<this.mWidth; i++ ) {
            pixels[values] = 0;
            values += 4;
        }
        values = this.mImage.getPixelIndex( 0, this.mHeightMax );
        for( int i=0; i<this.mWidth; i++ ) {
            pixels[values] = 0;
            values += 4;
        }

        /* 2. left & right columns */
        // Left border
        values = 0;
        // Adding mYPixelDistance*4 moves one row down in the same column, so this covers column 0
        // from row 0 to row mHeightMax.
        for( int i=0; i<this.mHeight; i++ ) {
            pixels[values] = 0;
            values += this.mYPixelDistance * 4;  // go down one row
        }
        // Right border
        values = this.mImage.getPixelIndex( this.mWidthMax, 0 );
        for( int i=0; i<this.mHeight; i++ ) {
            pixels[values] = 0;
            values += this.mYPixelDistance * 4;  // go down one row
        }
    }

    /**
     * Copies alpha 0 outward from the first inner row or column to the border pixel next to it and
     * never writes a nonzero value. Example: if (5, 1) ends with alpha 0, (5, 0) is set to 0,
     * while a border pixel whose inner neighbour is nonzero keeps its alpha.
     */
    private void unpadImage() {
        byte[] pixels = this.mImage.getByteBuffer();
        // +3 picks alpha of (0, 1); subtracting one row stride reaches the same column in row 0.
        int values = this.mImage.getPixelIndex( 0, 1 ) + 3;
        for( int i=0; i<this.mWidth; i++ ) {
            if( pixels[values] == 0 ) {
                pixels[values - this.mYPixelDistance*4 ] = 0;
            }
            values += 4;
        }
        // Row mHeightMax-1 passes its zeros down one row stride to the bottom row.
        values = this.mImage.getPixelIndex( 0, this.mHeightMax-1 ) + 3;
        for( int i=0; i<this.mWidth; i++ ) {
            if( pixels[values] == 0 ) {
                pixels[values + this.mYPixelDistance*4 ] = 0;
            }
            values += 4;
        }
        // The column passes step one row at a time and write 4 bytes back, into column 0, or 4
        // bytes ahead, into column mWidthMax.
        values = this.mImage.getPixelIndex( 1, 0 ) + 3;
        for( int i=0; i<this.mHeight; i++ ) {
            if( pixels[values] == 0 ) {
                pixels[values - 4 ] = 0;
            }
            values += this.mYPixelDistance*4;
        }
        values = this.mImage.getPixelIndex( this.mWidthMax-1, 0 ) + 3;
        for( int i=0; i<this.mHeight; i++ ) {
            if( pixels[values] == 0 ) {
                pixels[values + 4 ] = 0;
            }
            values += this.mYPixelDistance*4;
        }

    }

    /**
     * Walks 4-way over pixels whose channel 0 is 0xFF, starting at (x, y). Returns the row where
     * the walk is back in column x above y, or y itself when it closes at the start or finds no
     * step at all; an isolated set pixel therefore returns y at once, which floodFill treats as a
     * closed outline.
     */
    private int traverseTill( int x, int y ) {
        int             pixelIndex          = this.mImage.getPixelIndex( x, y );
        // kTop treats the clear pixel above as the side already seen, so the first search order is
        // right, bottom, left, then top.
        iRDir       dir                 = iRDir.kTop;
        int             startPixelIndex     = pixelIndex;
        int             numberOfTimeHit     = 0;
        iRDir       firstDir            = iRDir.kNone;

        // Both keep the start row and column, since x and y move with the walk.
        int             returnYIfContourNotFound    = y;
        int             firstHitX                   = x;

        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();
        while( true ) {
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            // (byte)-1 compares channel 0 against 0xFF; a pixel with no such neighbour ends the
            // walk here.
            if( this.findNextContourPoint4Way( pVector, (byte)(-1) ) == false ) {
                return returnYIfContourNotFound;
            }
            x                   = pVector.x;
            y                   = pVector.y;
            dir                 = pVector.dir;
            pixelIndex          = pVector.pixelIndex;

            // Example: a first step up records kBottom, the side that step came from.
            if( firstDir == iRDir.kNone ) {
                // Setting the first pixel direction always to compare while looping
                firstDir = dir;
            }

            // Came back to the starting column above the start point.
            if( x == firstHitX && y < returnYIfContourNotFound ) {
                // Returning this smaller y tells floodFill that set pixels lie above the start in
                // this column, and the climb resumes from them.
                break;
            }
            else {
                // Back on the start pixel. The first arrival from the side opposite firstDir means
                // the walk has come back from the pixel it first stepped to, along a
                // one-pixel-wide strand, so it goes on; any other arrival ends the walk with y
                // equal to the start row. Example: a first step up gives firstDir kBottom, and
                // coming back down from that pixel gives kTop, its opposite.
                if( pixelIndex == startPixelIndex ) {
                    numberOfTimeHit++;
                    if( numberOfTimeHit > 1 || dir != oppositeDirOfDir(firstDir) ) {
                        // this is loop.
                        break;
                    }
                    if( numberOfTimeHit > 1 && dir == oppositeDirOfDir(firstDir) ) {
                        this.signal = true;
                        break;
                    }
                }
            }
        }

        // Reached from either break: y is above the start row in the column case and equal to it
        // when the walk closed.
        return y;
    }

    /**
     * Walks 8-way over clear pixels, whose channel 0 is 0, from (x, y), passing the start and each
     * new point to runLineFrom, which inverts alpha along row spans. Channel 2 of each walked
     * pixel is set to 0 as a visited mark, read when the walk returns to the start. resetContour
     * then walks the outline again, restoring channel 2 to 0xFF and setting alpha there to 0xFF.
     */
    private void traverseContourFrom( int x, int y ) {
        int             pixelIndex          = this.mImage.getPixelIndex( x, y );
        // kBottom treats the set pixel below as the side already seen, so the first candidate is
        // bottom-left and the search turns clockwise.
        iRDir       dir                 = iRDir.kBottom;
        int             startPixelIndex     = pixelIndex;

        // Clears the row history: -1 rows mean no previous point, and x becomes the reference
        // column for every span of this walk.
        this.m_ptLast_of_LastX         = -1;
        this.m_ptLast_of_LastY         = -1;
        this.m_ptLastX         = -1;
        this.m_ptLastY         = -1;
        this.m_bInSameX        = false;
        this.m_bInSameY        = false;
        this.m_ptStartX        = x;
        this.m_ptStartY        = y;
        this.m_ptAfSameX       = 0;
        this.m_ptAfSameY       = 0;
        this.m_ptBefSameX      = 0;
        this.m_ptBefSameY      = 0;
        this.m_ptSameX         = 0;
        this.m_ptSameY         = 0;


        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();

        // With cx equal to m_ptStartX this first call inverts only the start pixel's alpha.
        this.runLineFrom( x, y, pixelIndex );

        while( true ) {
            // Marks the current pixel before stepping off it, so the start is marked on the first
            // pass.
            pVector.pixels[pixelIndex+2]     = 0;
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            // Condition 0 keeps the walk on pixels with channel 0 equal to 0, the clear side of
            // the shape's edge.
            if( this.findNextContourPoint8Way( pVector, (byte)0 ) == true ) {
                x                   = pVector.x;
                y                   = pVector.y;
                dir                 = pVector.dir;
                pixelIndex          = pVector.pixelIndex;

                this.runLineFrom( x, y, pixelIndex );

                // Reaching the start does not end the walk by itself: a fresh step from here is
                // probed, and if it lands on a pixel whose channel 2 is nonzero that part is still
                // unwalked. The probe is not kept; the locals still hold the start, so the next
                // pass repeats the same step from there.
                if( pixelIndex == startPixelIndex ) {
                    // While going long way around, we encountered the point we started,
                    // Now just looking around the contour and finding further contour.
                    // If not found, then its completed.
                    pVector.x                   = x;
                    pVector.y                   = y;
                    pVector.dir                 = dir;
                    pVector.pixelIndex          = pixelIndex;

                    if( this.findNextContourPoint8Way( pVector, (byte)0 ) == true ) {
                        if( pVector.pixels[pVector.pixelIndex+2] != 0 ) {
                            // Further contour found, keep going from the current point.
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
            }
            else {
                break;
            }
        }

        // Starts from the stored start and the same kBottom direction, so the reset follows the
        // walk from its beginning; (byte)-1 sets alpha to 0xFF on every pixel it visits.
        this.resetContour( this.m_ptStartX, this.m_ptStartY, startPixelIndex, iRDir.kBottom, (byte)(-1) );
    }

    /**
     * Walks 8-way over clear pixels from the given start, writing set to alpha and 0xFF to channel
     * 2 of each pixel before stepping off it. It returns when no step is possible or on arriving
     * back at the start, except for a first arrival from the side opposite the first step, which
     * lets it pass back along a one-pixel-wide strand as traverseTill does.
     */
    private void resetContour( int x, int y, int startPixelIndex, iRDir dir, byte set ) {
        int             numberOfTimeHit     = 0;
        int             pixelIndex          = startPixelIndex;
        iRDir       firstDir            = iRDir.kNone;

        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();
        while( true ) {
            pVector.pixels[pixelIndex+3]     = set;       // During the process setting the alpha value
            pVector.pixels[pixelIndex+2]     = (byte)(-1); // Resetting the b value.
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            if( this.findNextContourPoint8Way( pVector, (byte)0 ) == true ) {
                x                   = pVector.x;
                y                   = pVector.y;
                dir                 = pVector.dir;
                pixelIndex          = pVector.pixelIndex;


                if( firstDir == iRDir.kNone ) {
                    // Setting the first pixel direction always to compare while looping
                    firstDir = dir;
                }

                // Same return test as traverseTill; the start pixel was already written on the
                // first pass.
                if( pixelIndex == startPixelIndex ) {
                    numberOfTimeHit++;
                    if( numberOfTimeHit > 1 || dir != oppositeDirOfDir(firstDir) ) {
                        // this is loop.
                        return;
                    }
                    if( numberOfTimeHit > 1 && dir == oppositeDirOfDir(firstDir) ) {
                        break;
                    }
                }
            }
            else {
                return;
            }
        }
        this.signal = true;
    }

    /**
     * Repeats the outline walk of traverseContourFrom, from the same start and direction, but
     * passes each point to runIslandFinderFrom, which reads the row spans instead of inverting
     * them. Channel 0 does not change in between, so the steps match that walk, but this loop
     * stops at its first return to the start pixel.
     */
    private void runIslandFinder( int x, int y ) {
        int             startPixelIndex     = this.mImage.getPixelIndex( x, y );
        int             pixelIndex          = startPixelIndex;
        iRDir       dir                 = iRDir.kBottom;

        // Resets the row history, which traverseContourFrom left at its last point, so the spans
        // are rebuilt from the same reference column.
        this.m_ptLast_of_LastX         = -1;
        this.m_ptLast_of_LastY         = -1;
        this.m_ptLastX         = -1;
        this.m_ptLastY         = -1;
        this.m_bInSameX        = false;
        this.m_bInSameY        = false;
        this.m_ptStartX        = x;
        this.m_ptStartY        = y;
        this.m_ptAfSameX       = 0;
        this.m_ptAfSameY       = 0;
        this.m_ptBefSameX      = 0;
        this.m_ptBefSameY      = 0;
        this.m_ptSameX         = 0;
        this.m_ptSameY         = 0;


        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();

        this.runIslandFinderFrom( x, y, pixelIndex );

        while( true ) {
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            // Same clear-pixel condition as traverseContourFrom, so each step matches that walk.
            this.findNextContourPoint8Way( pVector, (byte)0 );
            x                   = pVector.x;
            y                   = pVector.y;
            dir                 = pVector.dir;
            pixelIndex          = pVector.pixelIndex;

            this.runIslandFinderFrom( x, y, pixelIndex );

            // The start point has been scanned again by the call above before this test ends the
            // loop.
            if( pixelIndex == startPixelIndex ) {
                break;
            }
        }
    }

    /**
     * Fills by parity along rows. Each time the walk enters a new row, alpha from the reference
     * column m_ptStartX to cx is inverted: columns right of it start at m_ptStartX+1, while
     * columns at or left of it include the reference column. Example: reference column 10 with
     * crossings at 7 and 14 on one row inverts 7 to 10, then 11 to 14, each pixel once.
     * startPixelIndex must be the offset of (cx, cy).
     */
    private void runLineFrom( int cx, int cy, int startPixelIndex ) {
        byte[]      pixels      = this.mImage.getByteBuffer();
        int         pixelIndex;
        int         xmin, xmax;

        // A point on the same row as the last one only extends a horizontal run; spans are
        // inverted only when the row changes.
        if( cy != this.m_ptLastY ) {
            // A run has just ended: m_ptSame holds its last point and the current point is the
            // first one after it.
            if( true == this.m_bInSameY ) {
                // Special case.
                this.m_ptAfSameX   = cx;
                this.m_ptAfSameY   = cy;

                // cy3 > 0 means the rows before and after the run lie on the same side of it, so
                // the run is a turning point, not a crossing. Example: a run on row 5 between rows
                // 6 and 6 gives (5-6)*(5-6) = 1; between rows 4 and 6 it gives -1 and no
                // correction is made.
                int cy1    = this.m_ptSameY - this.m_ptAfSameY;
                int cy2    = this.m_ptSameY - this.m_ptBefSameY;
                int cy3    = cy1 * cy2;

                if( cy3 > 0 ) {
                    // Both old pixels are above or below the current one
                    if( this.m_ptSameX > this.m_ptStartX ) {
                        xmin = this.m_ptStartX+1;
                        xmax = this.m_ptSameX;
                        for( int x=xmin; x <= xmax; x++ ) {
                            // Consecutive points differ by at most one row, so the run's row is
                            // cy+1 or cy-1, reached by adding or subtracting one row stride; x-cx
                            // shifts the column.
                            if( this.m_ptSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }
                            // (byte)(255 - v) inverts the stored value and is its own inverse: 0
                            // becomes 0xFF, 0xFF becomes 0, and 200 becomes 55 and back to 200.
                            pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                        }
                    }
                    else {
                        // On this side the reference column is included, matching the main span
                        // below.
                        xmin = this.m_ptStartX;
                        xmax = this.m_ptSameX;
                        for( int x=xmin; x >= xmax; x-- ) {
                            if( this.m_ptSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }
                            pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                        }
                    }
                }
            }

            // Invert the alpha between the start column and the current point
            if( cx > this.m_ptStartX ) {
                // Starting at m_ptStartX+1 leaves the reference column to the left-hand span, so a
                // row crossed on both sides inverts each pixel once.
                xmin = this.m_ptStartX+1;
                xmax = cx;
                for( int x=xmin; x <= xmax; x++ ) {
                    // (x - cx) * 4 moves from the current pixel to column x on the same row.
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                }
            }
            else {
                xmin = this.m_ptStartX;
                xmax = cx;
                for( int x=xmin; x >= xmax; x-- ) {
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                }
            }

            // The current row equals the row two points back while the last point sits on another
            // row, so the last point is a one-point peak or dip. Its row was inverted when the
            // walk reached it and is inverted again here from the reference column to m_ptLastX.
            // Example: rows 6, 5, 6 invert row 5 twice.
            if( cy == this.m_ptLast_of_LastY ) {
                // Delete the rest of the line
                if( this.m_ptLastX > this.m_ptStartX ) {
                    xmin = this.m_ptStartX+1;
                    xmax = this.m_ptLastX;
                    for( int x=xmin; x <= xmax; x++ ) {
                        // m_ptLastY is cy-1 or cy+1, so the same one-row offset reaches it.
                        if( this.m_ptLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }
                        pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                    }
                }
                else {
                    xmin = this.m_ptStartX;
                    xmax = this.m_ptLastX;
                    for( int x=xmin; x >= xmax; x-- ) {
                        if( this.m_ptLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }
                        pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                    }
                }
            }
            // Cleared on every row change, so a later same-row point opens a new run.
            this.m_bInSameY = false;
        }
        else {
            // On a run's second point, m_ptLast is its first point, so m_ptLast_of_Last is the
            // point before the run; it is saved as m_ptBefSame for the turning test.
            if( false == this.m_bInSameY ) {
                this.m_ptBefSameX  = this.m_ptLast_of_LastX;
                this.m_ptBefSameY  = this.m_ptLast_of_LastY;
            }

            // Updated on each run point, so it ends holding the run's last point.
            this.m_ptSameX     = cx;
            this.m_ptSameY     = cy;
            this.m_bInSameY    = true;
        }

        // The history shifts last, after every test above has read the previous values.
        this.m_ptLast_of_LastX  = this.m_ptLastX;
        this.m_ptLast_of_LastY  = this.m_ptLastY;
        this.m_ptLastX          = cx;
        this.m_ptLastY          = cy;
    }

    /**
     * Scans the spans runLineFrom would invert, with the same row history, but only reads them: a
     * pixel with alpha 0 and channel 0 equal to 0 goes to findContourEdgeAndMarkIsland, with 1 for
     * spans right of m_ptStartX and 0 for spans at or left of it. Island walks started from here
     * use the m_ptIsl fields, so this method's history stays valid across those calls.
     */
    private void runIslandFinderFrom( int cx, int cy, int startPixelIndex ) {
        byte[]      pixels      = this.mImage.getByteBuffer();
        int         pixelIndex;
        int         xmin, xmax;

        if( cy != this.m_ptLastY ) {
            if( true == this.m_bInSameY ) {
                // Special case.
                this.m_ptAfSameX   = cx;
                this.m_ptAfSameY   = cy;

                int cy1    = this.m_ptSameY - this.m_ptAfSameY;
                int cy2    = this.m_ptSameY - this.m_ptBefSameY;
                int cy3    = cy1 * cy2;

                if( cy3 > 0 ) {
                    // Both old pixels are above or below the current one
                    if( this.m_ptSameX > this.m_ptStartX ) {
                        xmin = this.m_ptStartX+1;
                        xmax = this.m_ptSameX;
                        for( int x=xmin; x <= xmax; x++ ) {
                            if( this.m_ptSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }

                            // The row passed is m_ptSameY, the row of the tested pixel, not the
                            // current row cy.
                            if( pixels[pixelIndex+3] == 0
                                    && pixels[pixelIndex] == 0 ) {
                                this.findContourEdgeAndMarkIsland( x, this.m_ptSameY, pixelIndex, 1 );
                            }
                        }
                    }
                    else {
                        xmin = this.m_ptStartX;
                        xmax = this.m_ptSameX;
                        for( int x=xmin; x >= xmax; x-- ) {
                            if( this.m_ptSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }
                            if( pixels[pixelIndex+3] == 0
                                    && pixels[pixelIndex] == 0 ) {
                                // Logs the 21x21 block of alpha around the point, as far as it lies
                                // inside the image, before the island is handled.
                                this.printImageFrom( x, this.m_ptSameY, 10, 3 );
                                this.findContourEdgeAndMarkIsland( x, this.m_ptSameY, pixelIndex, 0 );
                            }
                        }
                    }
                }
            }

            // Main span on the current row, split at the reference column exactly as in
            // runLineFrom.
            if( cx > this.m_ptStartX ) {
                xmin = this.m_ptStartX+1;
                xmax = cx;
                for( int x=xmin; x <= xmax; x++ ) {
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    // Both tests read the pixel as it is now, so alpha written by an island walk
                    // started earlier in this loop is seen by later pixels.
                    if( pixels[pixelIndex+3] == 0
                            && pixels[pixelIndex] == 0 ) {
                        this.findContourEdgeAndMarkIsland( x, cy, pixelIndex, 1 );
                    }
                }
            }
            else {
                xmin = this.m_ptStartX;
                xmax = cx;
                for( int x=xmin; x >= xmax; x-- ) {
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    if( pixels[pixelIndex+3] == 0
                            && pixels[pixelIndex] == 0 ) {
                        this.findContourEdgeAndMarkIsland( x, cy, pixelIndex, 0 );
                    }
                }
            }

            // The one-point turning case of runLineFrom; the tested pixels lie on row m_ptLastY,
            // which is what gets passed on.
            if( cy == this.m_ptLast_of_LastY ) {
                // Check the rest of the line
                if( this.m_ptLastX > this.m_ptStartX ) {
                    xmin = this.m_ptStartX+1;
                    xmax = this.m_ptLastX;
                    for( int x=xmin; x <= xmax; x++ ) {
                        if( this.m_ptLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }

                        if( pixels[pixelIndex+3] == 0
                                && pixels[pixelIndex] == 0 ) {
                            this.findContourEdgeAndMarkIsland( x, this.m_ptLastY, pixelIndex, 1 );
                        }
                    }
                }
                else {
                    xmin = this.m_ptStartX;
                    xmax = this.m_ptLastX;
                    for( int x=xmin; x >= xmax; x-- ) {
                        if( this.m_ptLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }
                        if( pixels[pixelIndex+3] == 0
                                && pixels[pixelIndex] == 0 ) {
                            this.findContourEdgeAndMarkIsland( x, this.m_ptLastY, pixelIndex, 0 );
                        }
                    }
                }
            }
            // The history updates below match runLineFrom, so both passes see the same runs and
            // turning points.
            this.m_bInSameY = false;
        }
        else {
            if( false == this.m_bInSameY ) {
                this.m_ptBefSameX  = this.m_ptLast_of_LastX;
                this.m_ptBefSameY  = this.m_ptLast_of_LastY;
            }

            this.m_ptSameX     = cx;
            this.m_ptSameY     = cy;
            this.m_bInSameY    = true;
        }

        this.m_ptLast_of_LastX  = this.m_ptLastX;
        this.m_ptLast_of_LastY  = this.m_ptLastY;
        this.m_ptLastX          = cx;
        this.m_ptLastY          = cy;
    }

    /**
     * runLineFrom over the m_ptIsl history, with m_ptIslStartX as reference column, used by
     * removeIslandFrom to invert alpha inside one island's outline. The separate fields let it run
     * while runIslandFinderFrom is still partway through a point.
     */
    private void runIslandRemoverLineFrom( int cx, int cy, int startPixelIndex ) {
        byte[]      pixels      = this.mImage.getByteBuffer();
        int         pixelIndex;
        int         xmin, xmax;

        if( cy != this.m_ptIslLastY ) {
            if( true == this.m_bIslInSameY ) {
                // Special case.
                this.m_ptIslAfSameX   = cx;
                this.m_ptIslAfSameY   = cy;

                int cy1    = this.m_ptIslSameY - this.m_ptIslAfSameY;
                int cy2    = this.m_ptIslSameY - this.m_ptIslBefSameY;
                int cy3    = cy1 * cy2;

                // Same turning-run test as runLineFrom, on the island's run.
                if( cy3 > 0 ) {
                    // Both old pixels are above or below the current one
                    if( this.m_ptIslSameX > this.m_ptIslStartX ) {
                        xmin = this.m_ptIslStartX+1;
                        xmax = this.m_ptIslSameX;
                        for( int x=xmin; x <= xmax; x++ ) {
                            if( this.m_ptIslSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }
                            pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                        }
                    }
                    else {
                        xmin = this.m_ptIslStartX;
                        xmax = this.m_ptIslSameX;
                        for( int x=xmin; x >= xmax; x-- ) {
                            if( this.m_ptIslSameY > cy ) {
                                // Use value below
                                pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                            }
                            else {
                                // Use value above
                                pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                            }
                            pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                        }
                    }
                }
            }

            if( cx > this.m_ptIslStartX ) {
                xmin = this.m_ptIslStartX+1;
                xmax = cx;
                for( int x=xmin; x <= xmax; x++ ) {
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                }
            }
            else {
                xmin = this.m_ptIslStartX;
                xmax = cx;
                for( int x=xmin; x >= xmax; x-- ) {
                    pixelIndex = startPixelIndex + ( x-cx ) * 4;
                    pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                }
            }

            // Same one-point peak or dip correction as runLineFrom, on the island's rows.
            if( cy == this.m_ptIslLast_of_LastY ) {
                // Delete the rest of the line
                if( this.m_ptIslLastX > this.m_ptIslStartX ) {
                    xmin = this.m_ptIslStartX+1;
                    xmax = this.m_ptIslLastX;
                    for( int x=xmin; x <= xmax; x++ ) {
                        if( this.m_ptIslLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }
                        pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                    }
                }
                else {
                    xmin = this.m_ptIslStartX;
                    xmax = this.m_ptIslLastX;
                    for( int x=xmin; x >= xmax; x-- ) {
                        if( this.m_ptIslLastY > cy ) {
                            // Use value below
                            pixelIndex = startPixelIndex + ( ( x-cx ) + this.mYPixelDistance ) * 4;
                        }
                        else {
                            // Use value above
                            pixelIndex = startPixelIndex + ( ( x-cx ) - this.mYPixelDistance ) * 4;
                        }
                        pixels[pixelIndex+3]     = (byte)(255-pixels[pixelIndex+3]);
                    }
                }
            }
            this.m_bIslInSameY = false;
        }
        else {
            if( false == this.m_bIslInSameY ) {
                this.m_ptIslBefSameX  = this.m_ptIslLast_of_LastX;
                this.m_ptIslBefSameY  = this.m_ptIslLast_of_LastY;
            }

            this.m_ptIslSameX     = cx;
            this.m_ptIslSameY     = cy;
            this.m_bIslInSameY    = true;
        }

        // Shifts the island history last, as runLineFrom does.
        this.m_ptIslLast_of_LastX  = this.m_ptIslLastX;
        this.m_ptIslLast_of_LastY  = this.m_ptIslLastY;
        this.m_ptIslLastX          = cx;
        this.m_ptIslLastY          = cy;
    }

    /**
     * For a clear pixel left at alpha 0, skips it when channel 1 holds 4, the value
     * removeIslandFrom writes; otherwise looks for a neighbour with nonzero channel 0, trying
     * above, then below, then left when leftOrRight is 1 or right when it is 0, and starts
     * removeIslandFrom on the first one found. The neighbour test accepts any nonzero value, while
     * the island walk only steps onto pixels at 0xFF.
     */
    private void findContourEdgeAndMarkIsland( int x, int y, int startPixel, int leftOrRight ) {
        byte[]          pixels              = this.mImage.getByteBuffer();
        int             pixelIndex          = startPixel;

        // Pixels already marked with 4 in the second channel belong to a removed island.
        if( pixels[pixelIndex+1] != 4 )
        {
            // Counted before any neighbour is tested, so the count also rises when none of the
            // three is set.
            this.mNumIslands++;
            if( leftOrRight == 1 ) {
                // Minus one row stride is the pixel above, plus one row stride the pixel below,
                // minus 4 bytes the pixel to the left.
                pixelIndex = startPixel - this.mYPixelDistance * 4;
                if( pixels[pixelIndex] != 0 )
                    {
                    // kBottom: the clear pixel lies below the set pixel the walk starts on.
                    this.removeIslandFrom( x, y-1, pixelIndex, iRDir.kBottom );
                }
                else {
                    pixelIndex = startPixel + this.mYPixelDistance * 4;
                    if( pixels[pixelIndex] != 0 ) {
                        // kTop: the clear pixel lies above the start.
                        this.removeIslandFrom( x, y+1, pixelIndex, iRDir.kTop );
                    }
                    else {
                        pixelIndex = startPixel - 4;
                        if( pixels[pixelIndex] != 0 ) {
                            this.removeIslandFrom( x-1, y, pixelIndex, iRDir.kLeft );
                        }
                    }
                }
            }
            else {
                pixelIndex = startPixel - this.mYPixelDistance * 4;
                if( pixels[pixelIndex] != 0 )
                {
                    this.removeIslandFrom( x, y-1, pixelIndex, iRDir.kBottom );
                }
                else {
                    pixelIndex = startPixel + this.mYPixelDistance * 4;
                    if( pixels[pixelIndex] != 0 ) {
                        this.removeIslandFrom( x, y+1, pixelIndex, iRDir.kTop );
                    }
                    else {
                        pixelIndex = startPixel + 4;
                        if( pixels[pixelIndex] != 0 ) {
                            // For spans at or left of the reference column the third choice is the
                            // right neighbour, started with kLeft since the clear pixel lies on
                            // its left.
                            this.removeIslandFrom( x+1, y, pixelIndex, iRDir.kLeft );
                        }
                    }
                }
            }
        }

    }

    /**
     * Walks 8-way over pixels with channel 0 at 0xFF around one island from (x, y), passing each
     * point to runIslandRemoverLineFrom to invert alpha inside it and writing 4 to channel 1 of
     * each pixel stepped onto. It stops on the first return to the start or when no step is
     * possible; resetIslandContour then follows the same steps, as channel 0 is unchanged, and
     * writes alpha 0 along them.
     */
    private void removeIslandFrom( int x, int y, int startPixelIndex, iRDir dir ) {
        byte[]          pixels              = this.mImage.getByteBuffer();
        int             pixelIndex          = startPixelIndex;

        // Resets the island history so this island's spans use x as their reference column.
        this.m_ptIslLast_of_LastX        = -1;
        this.m_ptIslLast_of_LastY        = -1;
        this.m_ptIslLastX                = -1;
        this.m_ptIslLastY                = -1;
        this.m_bIslInSameX               = false;
        this.m_bIslInSameY               = false;
        this.m_ptIslStartX               = x;
        this.m_ptIslStartY               = y;
        this.m_ptIslAfSameX              = 0;
        this.m_ptIslAfSameY              = 0;
        this.m_ptIslBefSameX             = 0;
        this.m_ptIslBefSameY             = 0;
        this.m_ptIslSameX                = 0;
        this.m_ptIslSameY                = 0;

        // Kept because dir moves with the walk; the reset walk needs the starting direction to
        // repeat the same steps.
        iRDir orDir = dir;

        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();

        // With cx at the reference column this first call inverts only the start pixel's alpha.
        this.runIslandRemoverLineFrom( x, y, pixelIndex );

        while( true ) {
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            if( this.findNextContourPoint8Way( pVector, (byte)(-1) ) == true ) {
                x                   = pVector.x;
                y                   = pVector.y;
                dir                 = pVector.dir;
                pixelIndex          = pVector.pixelIndex;

                this.runIslandRemoverLineFrom( x, y, pixelIndex );              // Remove the stuff
                // The start pixel gets this mark only when the walk comes back to it, just before
                // the break below.
                pixels[pixelIndex+1] = 4;

                if( pixelIndex == startPixelIndex ) {
                    break;
                }
            }
            else {
                break;
            }
        }

        // Runs after the inversion pass, so the island's walked pixels end with alpha 0 whatever
        // the inversions left on them.
        this.resetIslandContour( this.m_ptIslStartX, this.m_ptIslStartY, startPixelIndex, orDir, (byte)0 );
    }

    /**
     * Writes setValue to alpha of the pixel under the cursor before each step, so every pixel on
     * the path, the start included, is written. From the same start and direction, with the same
     * 0xFF condition, it takes the same steps as removeIslandFrom and stops at the same place.
     */
    private void resetIslandContour( int x, int y, int startPixelIndex, iRDir dir, byte setValue ) {
        byte[]          pixels              = this.mImage.getByteBuffer();
        int             pixelIndex          = startPixelIndex;


        /*
            Step 1: Traversing the contour.
         */
        iRVectorInfo pVector = this.new iRVectorInfo();
        pVector.pixels      = this.mImage.getByteBuffer();
        while( true ) {
            pixels[pixelIndex+3]     = setValue;
            pVector.x                   = x;
            pVector.y                   = y;
            pVector.dir                 = dir;
            pVector.pixelIndex          = pixelIndex;
            if( this.findNextContourPoint8Way( pVector, (byte)(-1) ) == true ) {
                x                   = pVector.x;
                y                   = pVector.y;
                dir                 = pVector.dir;
                pixelIndex          = pVector.pixelIndex;


                if( pixelIndex == startPixelIndex ) {
                    break;
                }
            }
            else {
                break;
            }
        }
    }

    /**
     * Returns the direction pointing the other way, e.g. kTL gives kBR; kNone is returned
     * unchanged. traverseTill and resetContour use it to tell a return along the first step's
     * pixel from a closed loop.
     */
    private iRDir oppositeDirOfDir( iRDir dir ) {
        switch( dir ) {
            case kLeft:
                dir = iRDir.kRight;
                break;
            case kRight:
                dir = iRDir.kLeft;
                break;
            case kTop:
                dir = iRDir.kBottom;
                break;
            case kBottom:
                dir = iRDir.kTop;
                break;
            case kTL:
                dir = iRDir.kBR;
                break;
            case kTR:
                dir = iRDir.kBL;
                break;
            case kBR:
                dir = iRDir.kTL;
                break;
            case kBL:
                dir = iRDir.kTR;
                break;
            default:
                break;
        }
        return dir;
    }

    /**
     * Tries the four side neighbours in clockwise screen order, starting a quarter turn past the
     * side the cursor came from and trying that side last, and moves the cursor to the first whose
     * channel 0 equals condition. Example: having come from the left, it tries top, right, bottom,
     * then left. Returns false with the cursor unchanged when none matches or dir is a diagonal or
     * kNone.
     */
    private boolean findNextContourPoint4Way( iRVectorInfo pV, byte condition ) {
        switch( pV.dir ) {
            // A break in an innermost branch leaves the switch, so the method reaches return
            // false.
            case kLeft:
                if( canMoveTo_T( pV, condition ) == false ) {
                    // cannot move to top
                    if( canMoveTo_R( pV, condition ) == false ) {
                        // cannot move to right
                        if ( canMoveTo_B( pV, condition ) == false ) {
                            // cannot move down
                            if ( canMoveTo_L( pV, condition ) == false ) {
                                // cannot move anywhere else.
                                // No more pixel here.
                                break;
                            }
                            else {
                                // can move to left
                                return true;
                            }
                        }
                        else {
                            // can move to bottom
                            return true;
                        }
                    }
                    else {
                        // can move to right
                        return true;
                    }
                }
                else {
                    // can move to top
                    return true;
                }
            case kRight:
                if( canMoveTo_B( pV, condition ) == false ) {
                    // cannot move to Bottom
                    if( canMoveTo_L( pV, condition ) == false ) {
                        // cannot move to left
                        if ( canMoveTo_T( pV, condition ) == false ) {
                            // cannot move top
                            if ( canMoveTo_R( pV, condition ) == false ) {
                                // cannot move anywhere else.
                                // No more pixel here.
                                break;
                            }
                            else {
                                // can move to right
                                return true;
                            }
                        }
                        else {
                            // can move to top
                            return true;
                        }
                    }
                    else {
                        // can move to left
                        return true;
                    }
                }
                else {
                    // can move to bottom
                    return true;
                }
            case kTop:
                if( canMoveTo_R( pV, condition ) == false ) {
                    // cannot move to Right
                    if( canMoveTo_B( pV, condition ) == false ) {
                        // cannot move to Bottom
                        if ( canMoveTo_L( pV, condition ) == false ) {
                            // cannot move left
                            if ( canMoveTo_T( pV, condition ) == false ) {
                                // cannot move anywhere else.
                                // No more pixel here.
                                break;
                            }
                            else {
                                // can move to top
                                return true;
                            }
                        }
                        else {
                            // can move to left
                            return true;
                        }
                    }
                    else {
                        // can move to bottom
                        return true;
                    }
                }
                else {
                    // can move to right
                    return true;
                }
            case kBottom:
                if( canMoveTo_L( pV, condition ) == false ) {
                    // cannot move to left
                    if( canMoveTo_T( pV, condition ) == false ) {
                        // cannot move to top
                        if ( canMoveTo_R( pV, condition ) == false ) {
                            // cannot move right
                            if ( canMoveTo_B( pV, condition ) == false ) {
                                // cannot move anywhere else.
                                // No more pixel here.
                                break;
                            }
                            else {
                                // can move to bottom
                                return true;
                            }
                        }
                        else {
                            // can move to right
                            return true;
                        }
                    }
                    else {
                        // can move to top
                        return true;
                    }
                }
                else {
                    // can move to left
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Same rule over all eight neighbours: the search starts 45 degrees clockwise from the side
     * the cursor came from, goes round clockwise and ends on that side. Example: having come from
     * the bottom, it tries bottom-left, left, top-left, top, top-right, right, bottom-right, then
     * bottom. The side the walk came from is taken only when no other neighbour matches, as at the
     * tip of a one-pixel-wide line.
     */
    private boolean findNextContourPoint8Way( iRVectorInfo pV, byte condition ) {
        switch( pV.dir ) {
            case kLeft: {
                if( canMoveTo_TL( pV, condition ) == false ) {
                    // cannot move to top left
                    if( canMoveTo_T( pV, condition ) == false ) {
                        // cannot move to top
                        if ( canMoveTo_TR( pV, condition ) == false ) {
                            // cannot move to top right
                            if ( canMoveTo_R( pV, condition ) == false ) {
                                // cannot move to right
                                if ( canMoveTo_BR( pV, condition ) == false ) {
                                    // cannot move to bottom right
                                    if ( canMoveTo_B( pV, condition ) == false ) {
                                        // cannot move to bottom
                                        if( canMoveTo_BL( pV, condition ) == false ) {
                                            // cannot move to bottom left
                                            if ( canMoveTo_L( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            }
                                            else {
                                                // can move to left
                                                return true;
                                            }
                                        }
                                        else {
                                            // can move to bottom left
                                            return true;
                                        }
                                    }
                                    else {
                                        // can move to bottom
                                        return true;
                                    }
                                }
                                else {
                                    // can move to bottom right
                                    return true;
                                }
                            }
                            else {
                                // can move to right
                                return true;
                            }
                        }
                        else {
                            // can move to top right
                            return true;
                        }
                    }
                    else {
                        // can move to top
                        return true;
                    }
                }
                else {
                    // can move to top left
                    return true;
                }

            }
            // Came from the right: the search starts at bottom-right and ends on right.
            case kRight: {
                if( canMoveTo_BR( pV, condition ) == false ) {
                    // cannot move to bottom right
                    if( canMoveTo_B( pV, condition ) == false ) {
                        // cannot move to bottom
                        if ( canMoveTo_BL( pV, condition ) == false ) {
                            // cannot move to bottom left
                            if ( canMoveTo_L( pV, condition ) == false ) {
                                // cannot move to left
                                if ( canMoveTo_TL( pV, condition ) == false ) {
                                    // cannot move to top left
                                    if ( canMoveTo_T( pV, condition ) == false ) {
                                        // cannot move to top
                                        if( canMoveTo_TR( pV, condition ) == false ) {
                                            // cannot move to top right
                                            if ( canMoveTo_R( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            }
                                            else {
                                                // can move to right
                                                return true;
                                            }
                                        }
                                        else {
                                            // can move to top right
                                            return true;
                                        }
                                    }
                                    else {
                                        // can move to top
                                        return true;
                                    }
                                }
                                else {
                                    // can move to top left
                                    return true;
                                }
                            }
                            else {
                                // can move to left
                                return true;
                            }
                        }
                        else {
                            // can move to bottom left
                            return true;
                        }
                    }
                    else {
                        // can move to bottom
                        return true;
                    }
                }
                else {
                    // can move to bottom right
                    return true;
                }
            }
            // Came from the top: the search starts at top-right and ends on top.
            case kTop: {
                if( canMoveTo_TR( pV, condition ) == false ) {
                    // cannot move to top right
                    if( canMoveTo_R( pV, condition ) == false ) {
                        // cannot move to right
                        if ( canMoveTo_BR( pV, condition ) == false ) {
                            // cannot move to bottom right
                            if ( canMoveTo_B( pV, condition ) == false ) {
                                // cannot move to bottom
                                if ( canMoveTo_BL( pV, condition ) == false ) {
                                    // cannot move to bottom left
                                    if ( canMoveTo_L( pV, condition ) == false ) {
                                        // cannot move to left
                                        if( canMoveTo_TL( pV, condition ) == false ) {
                                            // cannot move to top left
                                            if ( canMoveTo_T( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            }
                                            else {
                                                // can move to top
                                                return true;
                                            }
                                        }
                                        else {
                                            // can move to top left
                                            return true;
                                        }
                                    }
                                    else {
                                        // can move to left
                                        return true;
                                    }
                                }
                                else {
                                    // can move to bottom left
                                    return true;
                                }
                            }
                            else {
                                // can move to bottom
                                return true;
                            }
                        }
                        else {
                            // can move to bottom right
                            return true;
                        }
                    }
                    else {
                        // can move to right
                        return true;
                    }
                }
                else {
                    // can move to top right
                    return true;
                }
            }
            case kBottom: {
                if( canMoveTo_BL( pV, condition ) == false ) {
                    // cannot move to bottom left
                    if( canMoveTo_L( pV, condition ) == false ) {
                        // cannot move to left
                        if ( canMoveTo_TL( pV, condition ) == false ) {
                            // cannot move to top left
                            if ( canMoveTo_T( pV, condition ) == false ) {
                                // cannot move to top
                                if ( canMoveTo_TR( pV, condition ) == false ) {
                                    // cannot move to top right
                                    if ( canMoveTo_R( pV, condition ) == false ) {
                                        // cannot move to right
                                        if( canMoveTo_BR( pV, condition ) == false ) {
                                            // cannot move to bottom right
                                            if ( canMoveTo_B( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            }
                                            else {
                                                // can move to bottom
                                                return true;
                                            }
                                        }
                                        else {
                                            // can move to bottom right
                                            return true;
                                        }
                                    }
                                    else {
                                        // can move to right
                                        return true;
                                    }
                                }
                                else {
                                    // can move to top right
                                    return true;
                                }
                            }
                            else {
                                // can move to top
                                return true;
                            }
                        }
                        else {
                            // can move to top left
                            return true;
                        }
                    }
                    else {
                        // can move to left
                        return true;
                    }
                }
                else {
                    // can move to bottom left
                    return true;
                }
            }

            // Diagonal arrivals follow the same rule: from top-left the search starts at top and
            // ends at top-left.
            case kTL: {
                if( canMoveTo_T( pV, condition ) == false ) {
                    // cannot move to top
                    if ( canMoveTo_TR( pV, condition ) == false ) {
                        // cannot move to top right
                        if (canMoveTo_R(pV, condition) == false) {
                            // cannot move to right
                            if (canMoveTo_BR(pV, condition) == false) {
                                // cannot move to bottom right
                                if (canMoveTo_B(pV, condition) == false) {
                                    // cannot move to bottom
                                    if (canMoveTo_BL(pV, condition) == false) {
                                        // cannot move to bottom left
                                        if (canMoveTo_L(pV, condition) == false) {
                                            // cannot move to left
                                            if (canMoveTo_TL(pV, condition) == false) {
                                                // No more pixel here.
                                                break;
                                            } else {
                                                // can move to top left
                                                return true;
                                            }
                                        } else {
                                            // can move to left
                                            return true;
                                        }
                                    } else {
                                        // can move to bottom left
                                        return true;
                                    }
                                } else {
                                    // can move to bottom
                                    return true;
                                }
                            } else {
                                // can move to bottom right
                                return true;
                            }
                        } else {
                            // can move to right
                            return true;
                        }
                    }
                    else {
                        // can move to top right
                        return true;
                    }
                }
                else {
                    // can move to top
                    return true;
                }
            }

            case kTR: {
                if( canMoveTo_R( pV, condition ) == false ) {
                    // cannot move to right
                    if ( canMoveTo_BR( pV, condition ) == false ) {
                        // cannot move to bottom right
                        if (canMoveTo_B( pV, condition ) == false ) {
                            // cannot move to bottom
                            if (canMoveTo_BL( pV, condition ) == false ) {
                                // cannot move to bottom left
                                if (canMoveTo_L( pV, condition ) == false ) {
                                    // cannot move to left
                                    if (canMoveTo_TL( pV, condition ) == false ) {
                                        // cannot move to top left
                                        if (canMoveTo_T( pV, condition ) == false ) {
                                            // cannot move to top
                                            if (canMoveTo_TR( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            } else {
                                                // can move to top right
                                                return true;
                                            }
                                        } else {
                                            // can move to top
                                            return true;
                                        }
                                    } else {
                                        // can move to top left
                                        return true;
                                    }
                                } else {
                                    // can move to left
                                    return true;
                                }
                            } else {
                                // can move to bottom left
                                return true;
                            }
                        } else {
                            // can move to bottom
                            return true;
                        }
                    }
                    else {
                        // can move to bottom right
                        return true;
                    }
                }
                else {
                    // can move to right
                    return true;
                }
            }

            case kBR: {
                if( canMoveTo_B( pV, condition ) == false ) {
                    // cannot move to bottom
                    if ( canMoveTo_BL( pV, condition ) == false ) {
                        // cannot move to bottom left
                        if (canMoveTo_L( pV, condition ) == false ) {
                            // cannot move to left
                            if (canMoveTo_TL( pV, condition ) == false ) {
                                // cannot move to top left
                                if (canMoveTo_T( pV, condition ) == false ) {
                                    // cannot move to top
                                    if (canMoveTo_TR( pV, condition ) == false ) {
                                        // cannot move to top right
                                        if (canMoveTo_R( pV, condition ) == false ) {
                                            // cannot move to right
                                            if (canMoveTo_BR( pV, condition ) == false ) {
                                                // No more pixel here.
                                                break;
                                            } else {
                                                // can move to bottom right
                                                return true;
                                            }
                                        } else {
                                            // can move to right
                                            return true;
                                        }
                                    } else {
                                        // can move to top right
                                        return true;
                                    }
                                } else {
                                    // can move to top
                                    return true;
                                }
                            } else {
                                // can move to top left
                                return true;
                            }
                        } else {
                            // can move to left
                            return true;
                        }
                    }
                    else {
                        // can move to bottom left
                        return true;
                    }
                }
                else {
                    // can move to bottom
                    return true;
                }
            }

            case kBL: {
                if( canMoveTo_L( pV, condition ) == false ) {
                    // cannot move to Left
                    if ( canMoveTo_TL( pV, condition ) == false ) {
                        // cannot move Top Left
                        if (canMoveTo_T( pV, condition ) == false ) {
                            // cannot move anywhere Top
                            if (canMoveTo_TR( pV, condition ) == false ) {
                                // cannot move anywhere Top right
                                if (canMoveTo_R( pV, condition ) == false ) {
                                    // cannot move anywhere right
                                    if (canMoveTo_BR( pV, condition ) == false ) {
                                        // cannot move anywhere bottom right
                                        if (canMoveTo_B( pV, condition ) == false ) {
                                            // cannot move anywhere bottom
                                            if (canMoveTo_BL( pV, condition ) == false ) {
                                                // cannot move anywhere bottom left
                                                // No more pixel here.
                                                break;
                                            } else {
                                                // can move bottom left
                                                return true;
                                            }
                                        } else {
                                            // can move to Bottom
                                            return true;
                                        }
                                    } else {
                                        // can move to bottom right
                                        return true;
                                    }
                                } else {
                                    // can move to right
                                    return true;
                                }
                            } else {
                                // can move to top right
                                return true;
                            }
                        } else {
                            // can move to Top
                            return true;
                        }
                    }
                    else {
                        // can move to top left
                        return true;
                    }
                }
                else {
                    // can move to left
                    return true;
                }
            }
            default:
                break;
        }
        // Reached when every candidate failed or dir was kNone.
        return false;
    }

    /**
     * Looks one row up and one pixel left, (mYPixelDistance + 1) * 4 bytes back, only when x and y
     * are both above 0. The test is exact byte equality, so condition 0 selects clear pixels and
     * (byte)-1 selects 0xFF. On a match the cursor moves there with dir kBR, the side it came
     * from; otherwise it is untouched.
     */
    private boolean canMoveTo_TL( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y > 0 && pV.x > 0 ) {
            pixelIndex = pV.pixelIndex - ( this.mYPixelDistance + 1 ) * 4;
            if( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex  = pixelIndex;
                pV.y--;
                pV.x--;
                pV.dir          = iRDir.kBR;
                return true;
            }
        }
        return false;
    }

    /**
     * One row stride back, only when y is above 0; a match sets dir to kBottom.
     */
    private boolean canMoveTo_T( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y > 0 ) {
            pixelIndex = pV.pixelIndex - this.mYPixelDistance * 4;
            if( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex  = pixelIndex;
                pV.y--;
                pV.dir          = iRDir.kBottom;
                return true;
            }
        }
        return false;
    }

    /**
     * One row up and one pixel right is (mYPixelDistance - 1) * 4 bytes back; needs y above 0 and
     * x below mWidthMax, and a match sets dir to kBL.
     */
    private boolean canMoveTo_TR( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y > 0 && pV.x < mWidthMax ) {
            pixelIndex = pV.pixelIndex - ( this.mYPixelDistance - 1 ) * 4;
            if( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex  = pixelIndex;
                pV.y--;
                pV.x++;
                pV.dir          = iRDir.kBL;
                return true;
            }
        }
        return false;
    }

    /**
     * 4 bytes ahead, only when x is below mWidthMax; a match sets dir to kLeft.
     */
    private boolean canMoveTo_R( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.x < this.mWidthMax ) {
            pixelIndex = pV.pixelIndex + 4;
            if ( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex   = pixelIndex;
                pV.x++;
                pV.dir          = iRDir.kLeft;
                return true;
            }
        }
        return false;
    }

    /**
     * One row down and one pixel right, (mYPixelDistance + 1) * 4 bytes ahead; needs room on both
     * axes, and a match sets dir to kTL.
     */
    private boolean canMoveTo_BR( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y < this.mHeightMax && pV.x < this.mWidthMax ) {
            pixelIndex = pV.pixelIndex + ( this.mYPixelDistance + 1 ) * 4;
            if( pixels[pixelIndex] == condition ) {
                pV.pixelIndex  = pixelIndex;
                pV.y++;
                pV.x++;
                pV.dir          = iRDir.kTL;
                return true;
            }
        }
        return false;
    }

    /**
     * One row stride ahead, only when y is below mHeightMax; a match sets dir to kTop.
     */
    private boolean canMoveTo_B( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y < this.mHeightMax ) {
            pixelIndex = pV.pixelIndex + this.mYPixelDistance * 4;
            if( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex  = pixelIndex;
                pV.y++;
                pV.dir          = iRDir.kTop;
                return true;
            }
        }
        return false;
    }

    /**
     * One row down and one pixel left is (mYPixelDistance - 1) * 4 bytes ahead; needs y below
     * mHeightMax and x above 0, and a match sets dir to kTR.
     */
    private boolean canMoveTo_BL( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.y < this.mHeightMax && pV.x > 0 ) {
            pixelIndex = pV.pixelIndex + ( this.mYPixelDistance - 1 ) * 4;
            if( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex  = pixelIndex;
                pV.y++;
                pV.x--;
                pV.dir          = iRDir.kTR;
                return true;
            }
        }
        return false;
    }

    /**
     * 4 bytes back, only when x is above 0; a match sets dir to kRight.
     */
    private boolean canMoveTo_L( iRVectorInfo pV, byte condition ) {
        int     pixelIndex;
        byte[]  pixels      = pV.pixels;

        if( pV.x > 0 ) {
            pixelIndex = pV.pixelIndex - 4;
            if ( pixels[pixelIndex] == condition ) {
                // ok we got it.
                pV.pixelIndex   = pixelIndex;
                pV.x--;
                pV.dir          = iRDir.kRight;
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a (2 * gap + 1)-square grid of channel ch around (cx, cy). '+' or '-' marks the centre
     * as set or clear, and '.' or 'N' marks the other pixels as set or clear. The part of the grid
     * outside the image is left out.
     */
    private void printImageFrom( int cx, int cy, int gap, int ch ) {
        int pixelIndex;
        byte[] pixels = this.mImage.getByteBuffer();
        Log.w( "----", "--------------" );
        // Each grid row is built in sVal, logged on its own line and then cleared.
        String sVal = new String();
        for( int y=Math.max(cy-gap, 0); y<=Math.min(cy+gap, this.mHeightMax); y++ ) {
            for( int x=Math.max(cx-gap, 0); x<=Math.min(cx+gap, this.mWidthMax); x++ ) {
                pixelIndex = this.mImage.getPixelIndex( x, y );
                if( x == cx && y == cy )
                    sVal += ( pixels[pixelIndex + ch] != 0 ) ? "+" : "-";
                else
                    sVal += ( pixels[pixelIndex + ch] != 0 ) ? "." : "N";
            }
            Log.w( "----", sVal );
            sVal = "";
        }
        Log.w( "----", "--------------" );
    }

}
