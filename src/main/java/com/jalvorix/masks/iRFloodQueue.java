package com.jalvorix.masks;

import android.graphics.Point;

/* 
 * iRFloodQueue is a special-purpose queue, used by the iRFloodFiller class to
 * perform a poor-man's flood-fill operation.
 * each node consists of a Point (x and y) and a Direction.
 * in addition, each instance of iRFloodQueue has a pHead and
 * a pTail property.
 */
public class iRFloodQueue 
{
    private iRQueueLink	pHead;
    private iRQueueLink	pTail;
    
    private int	m_nMinx;
    private int	m_nMiny;
    private int	m_nMaxx;
    private int	m_nMaxy;

    /**
     * pHead is always a sentinel. floodGet advances it to the link it just read, so the queue is
     * empty when pHead.pNext is null.
     */
    public iRFloodQueue()
    {
        pTail= pHead = new iRQueueLink(  );
        pHead.pNext =null;
    }

    // limit the range of points accepted by the queue
    public void	setRange( int nMinx, int nMaxx, int nMiny, int nMaxy )
    {
        m_nMinx = nMinx;
        m_nMaxx = nMaxx;
        m_nMiny = nMiny;
        m_nMaxy = nMaxy;
    }

    /* 
     * the Get() method returns a direction, or 
     * "invalid" if the list is already empty.  It's actually the previous working
     * direction of the point that it got from the queue, so that we don't have to 
     * test for it again.
     */
    public iRQueueLink.Direction	floodGet( Point pOutput)
    {
        if(pHead.pNext==null)
        {
            return iRQueueLink.Direction.kDirectionInvalid;
        }

        pOutput.x = pHead.pNext.point.x;
        pOutput.y = pHead.pNext.point.y;

        iRQueueLink.Direction Result= pHead.pNext.entry_dir;

        // Consumed links are not removed. The consumed link becomes the new sentinel, and the
        // older ones become unreachable.
        pHead		= pHead.pNext;
        return Result;
    }

    public boolean	floodAdd( final Point pnt, iRQueueLink.Direction Result)
    {
        // test to make sure it's within range.  we don't want to do anything if 
        // it's not.
        if ( (pnt.x < m_nMinx) || (pnt.y < m_nMiny) || (pnt.x > m_nMaxx) || (pnt.y > m_nMaxy))
        {
            return false;
        }

        // create a new link in the queue for the specified info.
        iRQueueLink pNew = new iRQueueLink();
        // The Point is stored by reference, not copied, so the caller must not change it
        // afterwards.
        pNew.point 		= pnt;
        pNew.entry_dir	= Result;
        pNew.pNext		= null;

        pTail.pNext		= pNew;
        pTail			= pNew;

        return true;
    }
}
