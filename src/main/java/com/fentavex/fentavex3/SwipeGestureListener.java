/*
 * Turns fast flings into one of four swipe directions and passes them to an OnSwipeListener. A
 * GestureDetector feeds it touch events, but only onFling() reports anything, and it claims the
 * gesture only when the fling is fast enough to count as a swipe.
 */
package com.fentavex.fentavex3;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.script.FentavexUtil;

public class SwipeGestureListener implements GestureDetector.OnGestureListener
{
    /**
     * Set once in the constructor and called on every fling that passes the speed threshold.
     */
    private OnSwipeListener listener;

    SwipeGestureListener(OnSwipeListener listener)
    {
        if (listener == null)
        {
            FentavexUtil.instance.require(false, "SwipeGestureListener Constructor: onSwipeListener is null");
        }
        this.listener = listener;
    }

    /**
     * Returning true for the down event makes a detector-backed touch listener report it as
     * handled, so the view keeps receiving the later events that onFling() needs.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Either axis must reach 2000 px/s, then the faster axis picks the direction and ties go
        // vertical. Example: velocityX -2500 and velocityY 800 pass the threshold, horizontal
        // wins, and the negative sign gives left.
        if (Math.abs(velocityX) >= 2000.0F || Math.abs(velocityY) >= 2000.0F)
        {
            if (Math.abs(velocityX) > Math.abs(velocityY))
            {
                if (velocityX >= 0)
                {
                    //Swipe Right
                    listener.onSwipe(SwipeDirection.right);
                } else
                {
                    //Swipe Left
                    listener.onSwipe(SwipeDirection.left);
                }
            } else
            {
                if (velocityY >= 0)
                {
                    //Swipe Down
                    listener.onSwipe(SwipeDirection.down);
                } else
                {
                    //Swipe Up
                    listener.onSwipe(SwipeDirection.up);
                }
            }

            return true;
        }

        return false;
    }

    public interface OnSwipeListener
    {
        void onSwipe(SwipeGestureListener.SwipeDirection direction);
    }

    public enum SwipeDirection
    {
        left,
        right,
        up,
        down,
    }
}
