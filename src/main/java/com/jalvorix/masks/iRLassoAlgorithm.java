/*
 * Builds a lasso selection mask from a traced path by even-odd scanline toggling. startTracking
 * fixes the start point and clears the mask. Each nextPoint rasterizes the segment from the
 * previous input to the new point, one step along its longer axis, and close joins the path back
 * to the start. Every rasterized point goes through track, which flips the mask bits on that
 * point's row between the start column and the point, so a pixel covered by an odd number of spans
 * ends up flipped. The point fields carry state between these calls, so startTracking must come
 * before nextPoint and close.
 */
package com.jalvorix.masks;

import android.graphics.Point;

import com.jalvorix.generic.iRBitMask;
import com.jalvorix.generic.iRSize;

/*
 * the iRLassoAlgorithm class performs lasso mask calculations.
 */
public class iRLassoAlgorithm 
{
    private iRSize 				imageSize;
    private iRBitMask 			mask;
    /**
     * Bounding box of the tracked points. startTracking sets the minimums to the image size and
     * the maximums to 0, so the first tracked point replaces all four.
     */
    private int 			maxX, maxY, minX, minY;
    /**
     * True while consecutive tracked points share a row.
     */
    private boolean 		m_bInSameY;
    /**
     * Start is the fixed span column, Input the last accepted path point, and Last and
     * Last_of_Last the two latest rasterized points. BefSame, Same and AfSame are the point
     * before, the latest point on, and the point after a run along one row.
     */
    private Point 	m_ptStart, m_ptInput, m_ptBefSame, 
    m_ptSame, m_ptAfSame, m_ptLast, 
    m_ptLast_of_Last, m_ptLastInput;

    public iRLassoAlgorithm( iRSize pImageSize)
    {
        resetLasso( pImageSize);
    }

    /**
     * Returns the live mask object; resetLasso swaps in a new one, so a reference held from before
     * a reset no longer follows later tracking.
     */
    public iRBitMask	getMask()
    {
        return mask;
    }

    public void resetLasso( iRSize pImageSize)
    {
        m_ptBefSame	= new Point(0,0);
        m_ptAfSame	= new Point(0,0);
        m_ptLast	= new Point(0,0);
        m_ptLast_of_Last	= new Point(0,0);
        m_ptStart	= new Point(0,0);
        m_ptInput	= new Point(0,0);
        m_ptLastInput	= new Point(0,0);
        m_ptSame	= new Point(0,0);
        minX			= 0;
        minY			= 0;
        maxX			= (int)pImageSize.width;
        maxY			= (int)pImageSize.height;
        // A new mask is allocated at the given size rather than clearing the old one.
        mask			= new iRBitMask(); 
        mask.createMask( maxX, maxY );
        imageSize		= pImageSize;
        m_bInSameY		= false;
    }

    public void startTracking(final Point pInitialPoint)
    {
        m_ptLast.x			= pInitialPoint.x;
        m_ptLast.y			= pInitialPoint.y;
        m_ptLast_of_Last.x = pInitialPoint.x;
        m_ptLast_of_Last.y = pInitialPoint.y;
        m_ptStart.x			= pInitialPoint.x;
        m_ptStart.y			= pInitialPoint.y;
        m_ptInput.x			= pInitialPoint.x;
        m_ptInput.y			= pInitialPoint.y;
        // A run along one row left open by the previous lasso must not carry into this one.
        m_bInSameY		= false;
        minX			= (int)imageSize.width;
        maxX			= 0;
        minY			= (int)imageSize.height;
        maxY			= 0;
        mask.resetAll();
    }

    
    // Invert bits between m_ptStart.x and the tracked point on each row
    private void track( int ptX, int ptY )
    {

        if ( ptX> maxX)
        {
            maxX= ptX;
        }

        if ( ptX< minX)
        {
            minX= ptX;
        }

        if ( ptY> maxY)
        {
            maxY= ptY;
        }

        if ( ptY< minY)
        {
            minY= ptY;
        }
	

        // Consecutive points on one row are not toggled yet; the run is remembered so its row can
        // be handled when the path leaves it.
        if ( ptY== m_ptLast.y)
        {
            // careful about this code, it's tricky
            if ( m_bInSameY == false)
            {
                // Only the first point of a run records this, which is the last point before the
                // path reached the row.
                m_ptBefSame.x = m_ptLast_of_Last.x;
                m_ptBefSame.y = m_ptLast_of_Last.y;
            }

            m_ptSame.x	  = ptX;
            m_ptSame.y	  = ptY;
            m_bInSameY	  = true;
        }
        else
        {

            // leaving a run of points on the same Y position
            if ( m_bInSameY == true )
            {
                m_ptAfSame.x = ptX;
                m_ptAfSame.y = ptY;

                // jumps up/down from same Y position?

                int f = (m_ptSame.y - m_ptAfSame.y)*(m_ptSame.y - m_ptBefSame.y);

                // The product is positive when the points before and after the run lie on the same
                // side of its row. For example, a run on row 10 entered from row 9 and left to row
                // 9 gives 1*1=1, a turn-back that flips the row once more; entering from 9 and
                // leaving to 11 gives -1 and no extra flip.
                if ( f>0)
                {
                    // up/down from same Y position
			
                    if ( m_ptSame.x> m_ptStart.x)
                    {
                        // inc X
                        for( int x =m_ptStart.x+1; x<= m_ptSame.x;x++)
                        {
                            mask.invert( x, m_ptSame.y);
                        }
                    }
                    else
                    {
                        // dec X
                        for( int x =m_ptStart.x; x>= m_ptSame.x;x--)
                        {
                            mask.invert( x, m_ptSame.y);
                        }
                    }
                }
            }

            // draw from different Y position to different Y position
            if ( ptX> m_ptStart.x )
            {
                // A span includes the start column only when moving left or when x equals it: with
                // start 5, point 8 flips 6 to 8, while point 3 flips 5 down to 3.
                for( int x =m_ptStart.x+1; x<= ptX;x++)
                {
                    mask.invert( x, ptY);
                }
            }
            else
            {
                // dec X
                for( int x =m_ptStart.x; x>= ptX;x--)
                {
                    mask.invert( x, ptY);
                }
            }

            // draw from same Y position to different Y position
            // Coming back to the row two points earlier means the path turned on the previous row,
            // so that row is flipped again to keep its parity even.
            if ( ptY== m_ptLast_of_Last.y )
            {
                // same Y position to different Y position
		
                if ( m_ptLast.x> m_ptStart.x)
                {
                    // inc X
                    for( int x =m_ptStart.x+1; x<= m_ptLast.x;x++)
                    {
                        mask.invert( x, m_ptLast.y);
                    }
                }
                else
                {
                    for( int x =m_ptStart.x; x>= m_ptLast.x;x--)
                    {
                        mask.invert( x, m_ptLast.y);
                    }
                }
            }
            // Any run ends here, so the next point on a shared row starts a new one.
            m_bInSameY = false;
        }

        // keep x,y as last two points
        m_ptLast_of_Last.x = m_ptLast.x;
        m_ptLast_of_Last.y = m_ptLast.y;

        // just save the last point-chosen (later used for next tracking)
        m_ptLast.x			= ptX;
        m_ptLast.y			= ptY;

    }

    public void	nextPoint(final Point pInput)
    {
        // The segment is drawn before m_ptInput advances, because joinLastPoints reads it as the
        // segment's near end.
        joinLastPoints( pInput );

        m_ptLastInput.x = m_ptInput.x;
        m_ptLastInput.y = m_ptInput.y;

        m_ptInput.x			= pInput.x;
        m_ptInput.y			= pInput.y;
    }

    public void	close	()
    {
        // Joins the last input back to the start point to close the outline.
        joinLastPoints( m_ptStart );
    }

    void	joinLastPoints		( final Point pInput)
    {
        // Stepping goes from m_ptInput toward pInput and stops before reaching it, so a shared
        // endpoint is tracked once, by the next segment.
        int		nStartX		= pInput.x;
        int		nStartY		= pInput.y;
        int		nEndX		= m_ptInput.x;
        int		nEndY		= m_ptInput.y;

        float	nDeltaX		= nStartX - nEndX;
        int		nDeltaL		= 1;

        float nDeltaY= nStartY - nEndY;

        // A repeated point draws nothing, which also keeps both divisions below away from zero.
        if ( nDeltaX != 0 || nDeltaY != 0 )
        {
            // The longer axis steps by 1 and the other by the slope: from (0,0) to (2,4) the slope
            // is 0.5 and the tracked points are (0,0), (0,1), (1,2), (1,3).
            if ( Math.abs(nDeltaY) > Math.abs(nDeltaX))
            {
                nDeltaX	        = nDeltaL * nDeltaX / nDeltaY;
			
                if ( nStartY > nEndY )
                {
                    float X_VALUE	= nEndX;

                    for( float Y_VALUE= nEndY; Y_VALUE < nStartY; Y_VALUE+=nDeltaL )
                    {
                        track( (int)X_VALUE, (int)Y_VALUE);

                        X_VALUE	+= nDeltaX;
                    }
                }
                else
                {
                    float X_VALUE	= nEndX;

                    for( float Y_VALUE= nEndY; Y_VALUE> nStartY; Y_VALUE-=nDeltaL )
                    {
                        track( (int)X_VALUE, (int)Y_VALUE);

                        // Here nDeltaY is negative, so subtracting the slope still moves X toward
                        // the far end.
                        X_VALUE	-= nDeltaX;
                    }
                }
            }
            else
            {
			
                {
                    nDeltaY	= ( nDeltaL * nDeltaY / nDeltaX );
                }
			
                if ( nStartX > nEndX )
                {
				
                    float Y_VALUE	= nEndY;
                    for( float X_VALUE= nEndX; X_VALUE< nStartX; X_VALUE += nDeltaL)
                    {
                        track( (int)X_VALUE, (int)Y_VALUE);
                        Y_VALUE	+= nDeltaY;
                    }
                }
                else
                {
                    float Y_VALUE	= nEndY;
                    for( float X_VALUE= nEndX; X_VALUE> nStartX; X_VALUE -= nDeltaL)
                    {
                        track( (int)X_VALUE, (int)Y_VALUE);
                        Y_VALUE	-= nDeltaY;
                    }
                }
            }
        }
    }
}
