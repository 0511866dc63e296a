package com.jalvorix.generic;

import android.graphics.PointF;

import java.util.ArrayList;

/*
 *  PURPOSE:    The iRCurve class represents the adjustment curve. The
 *        curve is defined by the array of control points. Every point is
 *        presented by PointF with x - source data value, y - destination
 *        data value (a denormalized value).
 *        To be able to draw the curve the function generateCurve()
 *        analyzes the control points and generates curve values. The
 *        generated curve values are stored inside curvePoints
 *        instance variable. The function getCurvePoint() extracts a curve
 *        value from an arbitrary index in the array.
 */

public class iRCurve {
    //  max count of control points
    private static final int kMaxControPoints = 8;
    //  array of control points
    private ArrayList<PointF> controlPoints;
    //  array of curve points
    private ArrayList<PointF> curvePoints;
    //  if this flag is true, then recalculation of curver should be done
    private boolean dirtyBit;
    //  width of generated curve and Y-axis range
    private int maxX;
    private int maxY;
    private int minY;
    //  if this flag is true, recalc of curve should obey the range
    boolean hasRange;

    /*
     * PURPOSE:
     * Adds control point to the end of the curve.
     * PARAMETERS:
     * point - control point in coordinates of curve.
     */
    public void addPoint(PointF point)
    {
        // The list is created on the first addPoint, so insertPoint, movePoint and removePoint do
        // nothing until addPoint has run at least once.
        if ( controlPoints == null )
            //  alloc control points array
            controlPoints = new ArrayList<PointF>();
        //  if there is no more space for new control point
        if ( controlPoints.size() == kMaxControPoints )
            return;
        //  add control point to array
        PointF cpoint = new PointF(point.x, point.y);
        controlPoints.add(cpoint);
        //  curve points is out of date
        dirtyBit = true;
    }

    /*
     * PURPOSE:
     * Inserts control point to the curve.
     * The function finds a proper place and inserts control point.
     * PARAMETERS:
     * point - control point in coordinates of curve.
     * RETURN VALUE:
     * Index of inserted control point, or -1 if point wasn't inserted.
     */
    public int insertPoint( PointF point )
    {
        int index = -1;
        // Returns -1 when no point was ever added or when the curve already holds 8 points.
        if ( (controlPoints == null) || (controlPoints.size() == kMaxControPoints) )
            //  insert is impossible
            return index;
        //  curve points is out of date
        dirtyBit = true;
        //  get number of control points
        PointF cPoint;
        int count = getControlPointCount();
        for (index = 0; index < count; index++)
        {
            //  get control point by index
            cPoint = getControlPoint(index);
            // The test is strictly greater, so a point with the same x as an existing one goes
            // after it; this keeps control points sorted by x.
            if ( cPoint.x > point.x )
            {
                //  place of new control point is found
                //  insert control point into proper place
                PointF cpoint = new PointF(point.x, point.y);
                controlPoints.add(index, cpoint);
                //  return index of inserted control point
                return index;
            }
        }
        //  insert control point to the end of control points
        PointF cpoint = new PointF(point.x, point.y);
        controlPoints.add(cpoint);
        //  return index of added control point
        index = controlPoints.size()-1;
        return index;
    }

    /*
     * PURPOSE:
     * Moves control point to the new location.
     * PARAMETERS:
     * point - new location of the control point. The location is specified
     * in coordinates of curve.
     * index - index of moving control point.
     */
    public void movePoint(PointF point, int index)
    {
        // Indexes outside 0..count-1 are ignored without error.
        if ( (controlPoints == null) || (index < 0) || (index >= getControlPointCount()) )
            //  move is impossible
            return;
        PointF cpoint = new PointF(point.x, point.y);
        //  left and rigth edges of moving control point
        PointF leftPt = getControlPoint(0), rightPt = getControlPoint(getControlPointCount()-1);
        //  moving control point shall be above zero and below top edge, when a range is set
        if ( hasRange )
        {
            cpoint.y = Math.max(minY, point.y);
            cpoint.y = Math.min(maxY, cpoint.y);
        }
        // The first point is pinned to x = 0 and the last keeps its x, so the curve width never
        // changes from a move.
        if ( index == 0 )
            //  zero control point - shall not be moved
            //  the fixed x coord of the point
            cpoint.x = 0.0f;
        else if ( index == getControlPointCount()-1 )
            //  last control point - shall not be moved
            //  the fixed x coord of the point
            cpoint.x = rightPt.x;
        else
        {
            //  middle control point
            //  left and rigth edges of moving control point
            leftPt = getControlPoint(index-1);
            rightPt = getControlPoint(index+1);
            //  shift control point between two control points with big
            //  distance between nigbours
            float minShift = 30.0f;
            //  moving control point shall be between two control points
            cpoint.x = Math.max(cpoint.x, leftPt.x+minShift);
            cpoint.x = Math.min(cpoint.x, rightPt.x-minShift);
        }
        //  change control point
        controlPoints.set(index, cpoint);
        //  curve points is out of date
        dirtyBit = true;
    }

    /*
     * PURPOSE:
     * Removes control point from the curve.
     * PARAMETERS:
     * index - index of removing control point.
     */
    public void removePoint(int index)
    {
        // Only middle points (1..count-2) can be removed, so the two end points always stay.
        if ( (controlPoints == null) || (index < 1) || (index > getControlPointCount()-2) )
            //  remove is impossible
            return;
        //  curve points is out of date
        dirtyBit = true;
        //  remove point from array
        controlPoints.remove(index);
    }

    /*
     * PURPOSE:
     * Generates curve by given copy of it.
     * PARAMETERS:
     * otherCurve - other curve to be copied.
     */

    public void copy(iRCurve otherCurve)
    {
        if ((otherCurve != this))
        {
            cleanup();
            //  copy control and curve points
            controlPoints = otherCurve.controlPoints == null ? null : new ArrayList<PointF>(otherCurve.controlPoints);
            curvePoints = otherCurve.curvePoints == null ? null : new ArrayList<PointF>(otherCurve.curvePoints);
            minY = otherCurve.minY;
            maxY = otherCurve.maxY;
            maxX = otherCurve.maxX;
            dirtyBit = otherCurve.dirtyBit;
            hasRange = otherCurve.hasRange;
        }
    }

    /*
     * PURPOSE:
     * Returns number of curve points.
     * RETURN VALUE:
     * Number of curve points
     */

    public int getCurveWidth()
    {
        //  terminate if no control points
        if ( controlPoints == null )
            return 0;
        //  if curve points array is not initialized or out of date, then generate the curve
        if ( (curvePoints == null) || dirtyBit )
            generateCurve();
        return curvePoints.size();
    }

    /*
     * PURPOSE:
     * Returns a copy of the curve point in given location.
     * PARAMETERS:
     * index - index of curve point.
     * RETURN VALUE:
     * Curve point: point.x - input value, point.y - output value,
     * or null if there is no such point.
     */
    public PointF getCurvePoint(int index)
    {
        PointF point = null;
        if ( controlPoints == null )
            return point;
        if ( index < 0 )
            //  fail
            return point;
        // Any change to the control points sets dirtyBit, and that forces a rebuild before the
        // read.
        if ( (curvePoints == null) || dirtyBit )
            //  refresh curve points
            generateCurve();
        if ( index < curvePoints.size() )
        {
            PointF pt = curvePoints.get(index);
            point = new PointF(pt.x, pt.y);
        }
        return point;
    }

    /*
     * PURPOSE:
     * Reset the curve.
     */

    public void reset()
    {
        //  terminate on invalid data
        if ( controlPoints == null )
            return;
        //  there shall be at least two points for reset
        if ( controlPoints.size() < 2 )
            return;
        //  first control point
        PointF ptLeft = getControlPoint(0);
        //  last control point
        PointF ptRight = getLastControlPoint();
        // Without a range, the end points keep their current coordinates. With a range, the curve
        // resets to the identity diagonal from (0,0) to (maxY,maxY).
        if ( hasRange )
        {
            //  reset to the diagonal of the curve
            ptLeft.x = 0.0f;
            ptLeft.y = 0.0f;
            ptRight.x = maxY;
            ptRight.y = maxY;
        }
        //  remove control points
        controlPoints.clear();
        //  add left and right control points
        addPoint(ptLeft);
        addPoint(ptRight);
        //  out of date flag
        dirtyBit = true;
    }

    /*
     * PURPOSE:
     * Frees internal data.
     */

    public void cleanup()
    {
        //  free control and curve points
        // remove references to the ArrayLists to let garbage collector collect them
        controlPoints = curvePoints = null;
        hasRange = false;
    }

    /*
     * PURPOSE:
     * Sets Y-range. This range will limit values of curve both in X and Y.
     * PARAMETERS:
     * minVal - min value of Y.
     * maxVal - max value of Y.
     */

    public void setRange(int minVal, int maxVal)
    {
        //  Y-range shall be valid
        if ( (minVal < maxVal) && (minVal >= 0) )
        {
            //  assign Y range, even if there are no control points
            minY = minVal;
            maxY = maxVal;
            hasRange = true;
        }
    }

    /*
     * PURPOSE:
     * Returns number of control points.
     * RETURN VALUE:
     * number of control points.
     */

    public int getControlPointCount()
    {
        return controlPoints == null ? 0 : controlPoints.size();
    }

    /*
     * PURPOSE:
     * Returns control point in given location.
     * The location is defined by index. If index is out of bounds of
     * control point array, then appropriate control point - first or last
     * control point is returned.
     * PARAMETERS:
     * index - index of control point in array.
     * RETURN VALUE:
     * Returns control point in given location.
     */
    public PointF getControlPoint(int index)
    {
        PointF point = null;
        if ( controlPoints != null )
        {
            //  correct index of control point
            if ( index < 0 )
                index = 0;
            // Out-of-range indexes are clamped, so -1 gives the first point and count (or more)
            // gives the last. getLastControlPoint and generateLine depend on this.
            if ( index >= controlPoints.size() )
                index = controlPoints.size()-1;
            PointF pt2 = controlPoints.get(index);
            point = new PointF(pt2.x, pt2.y);
        }
        return point;
    }

    /*
     * PURPOSE:
     * Returns last control point.
     * RETURN VALUE:
     * Returns last control point.
     */
    public PointF getLastControlPoint( )
    {
        PointF point = null;
        if ( controlPoints != null )
        {
            point = getControlPoint(getControlPointCount()-1);
        }
        return point;
    }

    /*
     * PURPOSE:
     * Returns index of the clossest control point around given point.
     * PARAMETERS:
     * point - the point around which we look for closest control point.
     * radius - the radius of around we look for closest control point.
     * RETURN VALUE:
     * Returns index of the clossest control point around given point.
     */
    public int getControlPointAround(PointF point, float radius)
    {
        // Squared distances are compared, which avoids a square root. The search starts from a
        // large float.
        float minDistance = Integer.MAX_VALUE;
        float targetDistance = radius * radius;
        int closestIndex = -1;
        int count = getControlPointCount();
        for (int index = 0; index < count; index++)
        {
            PointF cpt = getControlPoint(index);
            //  Pythagorean theorem: distance between two points
            float dx = point.x-cpt.x;
            float dy = point.y-cpt.y;
            float distance = dx*dx+dy*dy;
            if ( distance < minDistance )
            {
                //  we had found distance less then minimum
                minDistance = distance;
                // An index is taken only when its point is a new minimum and lies strictly inside
                // the radius. On ties the earlier point wins, and -1 means nothing is within the
                // radius.
                if ( distance < targetDistance )
                    //  fits in the radius
                    closestIndex = index;
            }
        }
        return closestIndex;
    }
    //
    // generate curve points from control points
    //
    private void generateCurve()
    {
        //  purge
        if (curvePoints != null) curvePoints=null;
        //  width of generating curve
        PointF leftPt = getControlPoint(0), rightPt = getControlPoint(getControlPointCount()-1);
        // One slot per integer x between the end points. Ends at x=0 and x=255 give 256 slots.
        maxX = (int)(rightPt.x - leftPt.x+1);
        //  alloc array for draw data
        curvePoints = new ArrayList<PointF> ();
        for (int w = 0; w < maxX; w++)
        {
            // Slots start at (0,0) so that set(w, ...) works for any w. An x of 0 in the last slot
            // is later read as "not written".
            PointF dummyPoint = new PointF(0, 0);
            curvePoints.add(dummyPoint);
        }
        //  number of control point
        int n = getControlPointCount();
        if ( n == 2 )
        {
            //  draw line
            generateLine();
            // dirtyBit must be cleared before the calls below. getCurvePoint would otherwise call
            // generateCurve again and recurse.
            dirtyBit = false;
            PointF lastPoint = getCurvePoint(getCurveWidth()-1);
            // The line loops stop before x2, so the last slot is usually empty and is filled with
            // the previous value.
            if ( lastPoint.x == 0 )
            {
                //  sometimes last point is not generated by line algorithm
                PointF prevPoint = getCurvePoint(getCurveWidth()-2);
                curvePoints.set(getCurveWidth()-1, new PointF(prevPoint.x, prevPoint.y) );
            }
            return;
        }
        PointF[] points = new PointF[4];
        // Each segment runs from point i to point i+1. The end points are repeated as their own
        // outer neighbours, so the first and last segments still get four points.
        for (int i = 0; i <= n - 1; i++)
        {
            if (i == 0)
            {
                //  draw part from left edge of the curve
                //  array of four points for cardinal spline
                points[0] = getControlPoint(0);
                points[1] = getControlPoint(0);
                points[2] = getControlPoint(1);
                points[3] = getControlPoint(2);
            }
            else if (i == (n - 1))
            {
                //  draw part from right edge of the curve
                //  array of four points for cardinal spline
                points[0] = getControlPoint(n - 3);
                points[1] = getControlPoint(n - 2);
                points[2] = getControlPoint(n - 1);
                points[3] = getControlPoint(n - 1);
            }
            else
            {
                //  array of four points for cardinal spline
                points[0] = getControlPoint(i-1);
                points[1] = getControlPoint(i);
                points[2] = getControlPoint(i+1);
                points[3] = getControlPoint(i+2);
            }
            // A tension of 0 makes each tangent half the difference of its neighbours, which is a
            // Catmull-Rom spline.
            final float curveTension = 0;
            generateCurveSegment(points, curveTension);
        }
        dirtyBit = false;
        //  sometimes there is no point to the end
        PointF lastPoint = getCurvePoint(getCurveWidth()-1);
        if ( lastPoint.x == 0 )
        {
            //  sometimes last point is not generated by spline algorithm
            PointF prevPoint = getCurvePoint(getCurveWidth()-2);
            curvePoints.set(getCurveWidth()-1, new PointF(prevPoint.x, prevPoint.y) );
        }
        dirtyBit = false;
    }
    /*
     * PURPOSE:
     * Generate segment of curve from given control points.
     * The segment is curve between segPoints[1] and segPoints[2].
     * The function generates the curve using cardinal spline function.
     * PARAMETERS:
     * segPoints - array of four control points.
     * curveTension - curve coefficient.
     */
    private void generateCurveSegment(PointF[] segPoints, float curveTension)
    {
        //  previous x,y to "avoid duplicates"
        float xl = segPoints[1].x-1, yl = segPoints[1].y-1;
        //  step of t variable
        float step = 1.0f, g = 1.1f;
        float m1x, m2x, m1y, m2y;

        //  m1 is calculated from end points
        m1x = (1-curveTension)*(segPoints[2].x - segPoints[0].x)/2;
        m2x = (1-curveTension)*(segPoints[3].x - segPoints[1].x)/2;
        m1y = (1-curveTension)*(segPoints[2].y - segPoints[0].y)/2;
        m2y = (1-curveTension)*(segPoints[3].y - segPoints[1].y)/2;
        //  for each t generate point on curve
        for (float t = 0; t <= 1; t += step)
        {
            float x = (2*t*t*t-3*t*t+1)*segPoints[1].x + (t*t*t-2*t*t+t)*m1x + (-2*t*t*t+3*t*t)*segPoints[2].x + (t*t*t-t*t)*m2x;
            float y = (2*t*t*t-3*t*t+1)*segPoints[1].y + (t*t*t-2*t*t+t)*m1y + (-2*t*t*t+3*t*t)*segPoints[2].y + (t*t*t-t*t)*m2y;

            if (x == xl && y == yl)
            {
                //  skip duplicate points
                step = step * g;
                continue;
            }
            else if (x - xl > 1 || y - yl > 1 || xl - x > 1 || yl - y > 1)
            {
                // This undoes the step just taken, so the same t is sampled again with the smaller
                // step.
                t -= step;
                step = step / g;
                continue;
            }
            // x is rounded to pick the slot, while y is truncated.
            int w = Math.round(x);
            int Y = (int)y;
            if ( hasRange )
            {
                //  keep points in range of curve
                Y = Math.min(Y, maxY);
                Y = Math.max(Y, minY);
                // When a range is set, x is also clamped to the Y range, so the range limits the
                // curve in both axes.
                w = Math.min(w, maxY);
                w = Math.max(w, minY);
            }
            // This guards against writing past the array, because the spline can overshoot the
            // last control point.
            if ( w < maxX )
                curvePoints.set(w, new PointF(x, Y));
            xl = x;
            yl = y;
            // This keeps t from skipping past 1, so that t = 1, the right end of the segment, is
            // still sampled.
            if (t + step > 1) t = 1 - step;
        }
    }
    //
    // PURPOSE: Generate line from control points
    //
    private void generateLine()
    {
        int x1 = (int) getControlPoint(0).x, y1 = (int) getControlPoint(0).y;
        // Index count is clamped by getControlPoint to the last point. The ends are truncated to
        // ints.
        int x2 = (int) getControlPoint(getControlPointCount()).x, y2 = (int) getControlPoint(getControlPointCount()).y;
        float dx = x2 - x1;
        float dy = y2 - y1;
        //  line algorithm
        if (dx != 0 || dy != 0)
        {
            int m_nDeltaL = 1;
            // The loop steps one unit along the longer axis, so every step moves at most one unit
            // in x and one in y.
            if (Math.abs(dy) > Math.abs(dx))
            {
                dx = m_nDeltaL * dx / dy;
                if (y2 > y1)
                {
                    // Slots are indexed by the absolute x value. The strict < excludes the end
                    // point itself.
                    for (float x = x1, y = y1; y < y2; x += dx, y += m_nDeltaL)
                        curvePoints.set((int) x, new PointF(x, y));
                }
                else
                {
                    for (float x = x1, y = y1; y > y2; x -= dx, y -= m_nDeltaL)
                        curvePoints.set((int) x, new PointF(x, y));
                }
            }
            else
            {
                dy = m_nDeltaL * dy / dx;
                if (x2 > x1)
                {
                    for (float x = x1, y = y1; x < x2; x += m_nDeltaL, y += dy)
                        curvePoints.set((int) x, new PointF(x, y));
                }
                else
                {
                    for (float x = x1, y = y1; x > x2; x -= m_nDeltaL, y -= dy)
                        curvePoints.set((int) x, new PointF(x, y));
                }
            }
        }
    }
}
