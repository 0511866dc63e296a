package com.jalvorix.masks;

import android.graphics.Point;

import com.jalvorix.generic.iRBitMask;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.superimpose.iRAppData;

/* 
 * the iRFloodFiller class lets us perform a flood-fill operation on an image.
 * floodFill() is the only method that you should ever have to call from
 * outside this class.
 */
public class iRFloodFiller
{
    public enum MaskMode { kMaskModeNew, kMaskModeAdd, kMaskModeSubtract, kMaskModeXOR };
    public enum FillMode { kFillModeHard, kFillModeFeathered };

    private iRBitMask	bitMask			= new iRBitMask();
    private iRFloodQueue	floodQueue;

    private int		Width, Height;

    // state of the current flood fill, shared with spreadFlood()
    private iRImage		theImage;
    private byte[]		seedPixel;
    private byte[]		tmpPixel;
    private int		tolerance;
    private FillMode	theFillMode;
    private MaskMode	mode;

    public iRFloodFiller( iRSize pTheImageSize)
    {
        bitMask.createMask( (int)pTheImageSize.width, (int)pTheImageSize.height);

        tmpPixel = new byte[4];
    }

    /**
     * floodFill() is the method of the iRFloodFiller class that actually does
     * most of the work.
     *
     * pSeedPoint           : the starting point
	 * the tolerance (0-255 [max]) by which a pixel may vary from the seed point
	 * is taken from the app's magic mask threshold.
	 */
    public void	floodFill	(	
        iRImage		pImage,
        final Point		pSeedPoint,
        MaskMode	pMaskMode,
        FillMode	pFillMode
        )
    {
        bitMask.resetAll();

        floodQueue	= new iRFloodQueue();

        // Pixels are 4 bytes with alpha at offset 3. The seed colour is copied out because the
        // alpha byte in the buffer is rewritten during the fill.
        int nColorPixIndex = pImage.getPixelIndex( pSeedPoint.x, pSeedPoint.y );

        byte[] pixelBuffer	= pImage.getByteBuffer();
        
        seedPixel = new byte[4];
        
        seedPixel[0] = pixelBuffer[nColorPixIndex+0];
        seedPixel[1] = pixelBuffer[nColorPixIndex+1];
        seedPixel[2] = pixelBuffer[nColorPixIndex+2];
        seedPixel[3] = pixelBuffer[nColorPixIndex+3];

        this.Width			= (int)pImage.getSize().width;
        this.Height			= (int)pImage.getSize().height;
        this.tolerance		= iRAppData.getAppData().mMagicMaskThreshold;
        this.mode			= pMaskMode;
        if (mode== MaskMode.kMaskModeNew)
        {
            // In New mode the whole image is first made opaque, so only pixels that match become
            // transparent.
            pImage.setAlpha((byte)255);
        }
        this.theFillMode	= pFillMode;
        this.theImage		= pImage;

        // The queue accepts x up to Width and y up to Height inclusive, so it does not clip by
        // itself; spreadFlood only ever queues neighbours inside 0..Width-1 and 0..Height-1.
        floodQueue.setRange(0, Width, 0, Height);
        // The seed point is queued but never marked in bitMask, so a neighbour may queue it again
        // and it is processed twice.
        floodQueue.floodAdd(pSeedPoint, iRQueueLink.Direction.kDirectionNone);

        // Each call handles exactly one queued point. The loop ends when the queue is empty, and
        // each pixel is marked before it is queued, so this always terminates.
        while( spreadFlood(  ) == true) 
        {
            // do nothing
        }

    }

    /* 
     * this is a private function.  it is called by floodFill().
     * - this function takes exactly one iteration out of the queued flood-fill 
     * operation.
     * - it pulls out a Point from the queued list.  If the point there was of a 
     * similar colour to the seed point, it then gets masked, and its neighbouring 
     * pixels (above, below, and left and right) are added to the list.
     * - it returns true if the process should keep going, and false if it's done,
     * since there are no more pixels to process.
     */
    private boolean	spreadFlood	( )
    {
        Point	pt		= new Point(0,0);
        iRQueueLink.Direction Result = floodQueue.floodGet( pt);

        if ( iRQueueLink.Direction.kDirectionInvalid == Result)
        {
            return false;
        }

        int nColorPixIndex =  theImage.getPixelIndex(pt.x, pt.y);
        byte[] pixelBuffer  = theImage.getByteBuffer();
        
        System.arraycopy(pixelBuffer, nColorPixIndex, tmpPixel, 0, 4);
        

        boolean bFeathered;
        if ( FillMode.kFillModeFeathered==theFillMode)
        {
            bFeathered= true;
        } else bFeathered= false;
        
        
        // if the pixel that we're examining gets a high-enough 
        // colour match to the seed pixel, we continue.
        int nAmount	= this.colorMatchAmountOfPixel( tmpPixel, seedPixel, tolerance, bFeathered );

        // A pixel that does not match is neither masked nor expanded from, so the fill stops at
        // colour boundaries.
        if ( nAmount!= 0 )
        {
            int nAlpha; 
            // A likeness of 255, an exact match, gives 0, fully transparent. A feathered likeness
            // of 128 gives 127.
            int ColourTransparency= (0xFF-nAmount);
	
            switch( mode)
            {
            case kMaskModeNew:
            {
                nAlpha = ColourTransparency;
                pixelBuffer[nColorPixIndex+3] = (byte)nAlpha;
            }
            break;

            case kMaskModeXOR:
            {
                // Toggles the stored alpha by the likeness: a full match turns 255 into 0 and 0
                // into 255.
                pixelBuffer[nColorPixIndex+3] = (byte)((0xFF&(int)pixelBuffer[nColorPixIndex+3]) ^ nAmount);
            }
            break;

            case kMaskModeSubtract:
            {
                // Subtract mode raises alpha by the likeness, capped at 255: a full match makes
                // the pixel opaque, a stored 200 with likeness 191 also gives 255.
                int nValue = ((0xFF&(int)pixelBuffer[nColorPixIndex+3])
                                        +
                                        (0xFF-ColourTransparency));
			
                pixelBuffer[nColorPixIndex+3] = (byte)Math.min( 0xFF, nValue);
            }
            break;

            case kMaskModeAdd:
            {
                // Add mode only ever lowers alpha. The stored byte is masked to 0..255 before it
                // is compared.
                nAlpha = Math.min( ColourTransparency, 0xff&(int)pixelBuffer[nColorPixIndex+3]);

                pixelBuffer[nColorPixIndex+3] = (byte)nAlpha;
            }
            break;

            default:
                break;
            }

            boolean bCanMoveLeft	= (true);
            boolean bCanMoveRight	= (true);
            boolean bCanMoveUp		= (true);
            boolean bCanMoveDown	= (true);

            // this part just makes sure that we don't check the position where the pixel just
            // came from.
            switch( Result)
            {
            case kDirectionDown:
                bCanMoveDown	= (false);
                break;
            case kDirectionUp:
                bCanMoveUp		= (false);
                break;
            case kDirectionRight:
                bCanMoveRight	= (false);
                break;
            case kDirectionLeft:
                bCanMoveLeft	= (false);
                break;
            default:
		
                break;
            };

            // test for, and add, the left pixel.
            if ((bCanMoveLeft == true) && (pt.x>0) )
            {
                // A pixel is marked when it is queued, not when it is processed. This stops a
                // pixel from being enqueued twice from different neighbours.
                if (bitMask.isMasked(false, pt.x-1, pt.y) == false )
                {
                    floodQueue.floodAdd( new Point(pt.x-1, pt.y),(iRQueueLink.Direction.kDirectionRight));

                    bitMask.set(pt.x-1, pt.y);
                }	
            }

            // test for, and add, the right pixel.
            if ((bCanMoveRight == true) && ( pt.x < Width-1) )
            {

                if (bitMask.isMasked(false, pt.x+1, pt.y) == false )
                {
                    floodQueue.floodAdd( new Point(pt.x+1, pt.y), iRQueueLink.Direction.kDirectionLeft);

                    bitMask.set(pt.x+1, pt.y);
                }
            }

            // test for, and add, the up pixel.
            if ((bCanMoveUp == true) && (pt.y>0) )
            {
                if (bitMask.isMasked(false, pt.x, pt.y-1) == false )
                {
                    floodQueue.floodAdd( new Point(pt.x, pt.y-1), iRQueueLink.Direction.kDirectionDown);

                    bitMask.set(pt.x, pt.y-1);
                }	
            }

            // test for, and add, the down pixel.
            if ((bCanMoveDown == true) && (pt.y< Height-1) )
            {
                if (bitMask.isMasked(false, pt.x, pt.y+1) == false )
                {
                    floodQueue.floodAdd( new Point(pt.x, pt.y+1), iRQueueLink.Direction.kDirectionUp);

                    bitMask.set(pt.x, pt.y+1);
                }
            }
        }
	
        return true;
    }

    

    // compare 2 pixels and work out the "likeness" (0-255) where "255" is the same.
    // returns 0 once the largest channel or cross-channel difference reaches the tolerance;
    // when feathering, the likeness is scaled by how far the difference stays below it.
    private int	colorMatchAmountOfPixel	(	
        byte[]	pSecondSDL_Col,
        byte[]	pDefaultSDL_Col,
        int	pTolerance,
        boolean		pbCanFeather
        )
    {
        int Result = 0;

        int	nMaxDegreeOfDifference = 0;

        int nValueA;
        int nValueB;
        int nValue;

        // The first pass compares R, G and B only and ignores alpha. It returns 0 as soon as any
        // channel difference exceeds the tolerance.
        for( int f =0;f< 3;f++)
        {
            nValueA = 0xff&(int)(pDefaultSDL_Col[f]);
            nValueB = 0xff&(int)(pSecondSDL_Col[f]);

            nValue = (nValueA-nValueB);

            if ( nValue<0 )
            {
                nValue = -nValue;
            }

            nMaxDegreeOfDifference		= Math.max( nMaxDegreeOfDifference, nValue);

            if ( nMaxDegreeOfDifference> pTolerance)
            {
                return Result;
            } 
        }

        // The second pass compares the differences between channel pairs (R-G, G-B, B-R), so a
        // brightness shift that keeps the hue can still match within the tolerance.
        for( int f =0;f< 3;f++)
        {
            int	    nOtherColour	= (f+1)%3;

            // cross colour combine colour

            nValueA = (0xff&(int)pDefaultSDL_Col[f]) - (0xff&(int)pDefaultSDL_Col[nOtherColour]);
            nValueB = (0xff&(int)pSecondSDL_Col[f]) - (0xff&(int)pSecondSDL_Col[nOtherColour]);

            nValue = nValueA - nValueB;
            if ( nValue<0 )
            {
                nValue = -nValue;
            }

            nMaxDegreeOfDifference		= Math.max( nMaxDegreeOfDifference, nValue );

            if ( nMaxDegreeOfDifference> pTolerance)
            {
                return Result;
            }
        }

        // A difference exactly equal to the tolerance gives 0, and so does a tolerance of 0.
        // Because of this check the division below never sees pTolerance == 0.
        if ( nMaxDegreeOfDifference < pTolerance)
        {
            Result	= 255;

            if ( pbCanFeather == false)
            {
                return Result;
            }

            // Feathered example: with tolerance 100 and difference 25, the result is 255*75/100 =
            // 191.
            Result	= 255 * (pTolerance - nMaxDegreeOfDifference) / pTolerance;
        }

        return Result;
    }
}
