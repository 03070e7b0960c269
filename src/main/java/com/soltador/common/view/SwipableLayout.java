package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.soltador.common.R;

/**
 * Row that follows a horizontal drag to the left, revealing a sibling with id delete. On release
 * it settles open or closed. All distances are in raw pixels, matching getX().
 */
public class SwipableLayout extends RelativeLayout {

    private float OPENED_DISTANCE     = 100;         //used when there is no delete view; otherwise the delete view's width is used.
    private float THRESHOLD     = 50;                //swipes shorter than this return to the original position, longer ones complete the swipe.

    private float closedX    = 0;    //X position of the view when closed.
    private float openedX   = 0;    //X position of the view when the swipe is completed.
    /**
     * -2 matches no MotionEvent action, so MOVE, UP or CANCEL events arriving before any DOWN are
     * ignored.
     */
    private int lastAction = -2;
    private float origX = 0;            //x coordinate where view is first pressed at the beginning of the touch event
    private float origViewX = 0;        //x coordinate of the view when first pressed
    private int mSlop;
    private boolean isSwiping;

    public SwipableLayout(Context context) {
        super(context);
        init(context);

    }

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public SwipableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs after every layout, so the open position follows the delete view's current
                // width. For example, with left 0 and a 120px delete view, openedX is -120. The
                // parent must be a ViewGroup.
                View deleteButton = ((ViewGroup) getParent()).findViewById(R.id.delete);
                if (deleteButton != null) {
                    closedX = left;
                    openedX = left - deleteButton.getWidth();
                } else {
                    closedX = left;
                    openedX = left - OPENED_DISTANCE;
                }
            }
        });
    }

    private int calculateDistanceX(MotionEvent event) {
        return (int) Math.abs(event.getX() - origX);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked())
        {
            // The DOWN position is also recorded here, because when a child consumes the DOWN,
            // onTouchEvent never sees it.
            case MotionEvent.ACTION_DOWN:
                origX = event.getX();
                origViewX = this.getX();
                lastAction = MotionEvent.ACTION_DOWN;
                isSwiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSwiping) {
                    return true;
                }
                // The gesture is taken from the children only once horizontal movement exceeds the
                // touch slop. From then on, the moves go to onTouchEvent.
                if (calculateDistanceX(event) > mSlop) {
                    isSwiping = true;
                    return true;
                }
                break;

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            origX = event.getX();                   //outside coordinates of the touch
            origViewX = this.getX();   //where is the object originally?
            lastAction = MotionEvent.ACTION_DOWN;

            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && (lastAction == MotionEvent.ACTION_DOWN || lastAction == MotionEvent.ACTION_MOVE)) {
            // Event coordinates are relative to this view, which moves with the finger. This
            // difference is therefore the movement since the last applied position, not the total
            // since DOWN.
            float x = event.getX() - origX;
            float newX = this.getX() + x;
            // The view may pass openedX by half the threshold but never move right of closedX. For
            // example, with openedX at -120, movement stops below -145.
            if ((newX < (openedX - THRESHOLD * .5f)) || (newX > closedX))
            {
                //stop here to avoid swiping too far.
                handleStopSwipe(this);
                return false;
            } else {
                this.setX(newX);
                lastAction = MotionEvent.ACTION_MOVE;
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP && lastAction == MotionEvent.ACTION_MOVE)
        {
            //finger lifted, settle the view depending on the swiped distance
            handleStopSwipe(this);
            return false;

        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL && lastAction == MotionEvent.ACTION_MOVE)
        {
            handleStopSwipe(this);
            return false;
        }
        return false;
    }


    private Action resolveAction(float origX, float currentX)    {
        //returns OPEN or CLOSE if the action is to open or close.
        if (origX > currentX)
            return Action.OPEN;
        else if (origX < currentX)
            return Action.CLOSE;
        else
            return Action.NONE;

    }

    //handle what happens when the view is released.
    private void handleStopSwipe(View iv){
        // A leftward move counts as OPEN and a rightward move as CLOSE. CLOSE always settles at
        // closedX, whatever the distance.
        float difference = Math.abs(origViewX - iv.getX());

        Action action = resolveAction(origViewX, iv.getX());

        if(action == Action.OPEN)
        {
            //swiped less than the threshold: return to the original position.
            if(difference < THRESHOLD)
            {
                animateViewTo(iv,origViewX);

            }
            //swiped more than the threshold: complete the opening.
            else if(difference> THRESHOLD) {
                animateViewTo(iv,openedX);

            }
        }

        else if(action == Action.CLOSE){

            animateViewTo(iv,closedX);
        }

    }
    /**
     * Moves the real X position on each frame instead of transforming the drawing, so touch
     * targets follow the view. For example, from -30 to 0, halfway through interpolation the view
     * is at -15.
     */
    private void animateViewTo(final View v, final float toX){
        final float startX = v.getX();
        final float dx = toX - startX;
        Animation a = new Animation()
        {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float newX = startX + (dx * interpolatedTime);
                v.setX(newX);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(250);
        v.startAnimation(a);
    }
    /**
     * Jumps to the position without animation.
     */
    public void toggleState(State state) {

        if (state == State.OPENED)
            setX(openedX);
        else if (state == State.CLOSED)
            setX(closedX);

    }

    public void animateState(State state)    {
        if (state == State.OPENED)
            animateViewTo(this, openedX);
        else if (state == State.CLOSED)
            animateViewTo(this, closedX);

    }
    public enum State
    {
        OPENED,
        CLOSED
    }
    private enum Action{
        OPEN, CLOSE, NONE
    }

}
