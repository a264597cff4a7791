/*
 * Reads a duration attribute and loads the fade animation when built, and keeps a listener that
 * hides the panel when an animation ends. SavedState carries one visibility int through a Parcel
 * alongside the view's base state. The open flag starts false, and the listener takes effect only
 * on an animation it is attached to.
 */
package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout holding an animation duration from its duration attribute (default 300) and the
 * fade animation.
 */
public class SlidingPanel extends LinearLayout
{
    /**
     * writeToParcel writes the base state first and then the visibility. The Parcel constructor
     * must read them in the same order.
     */
    static class SavedState extends View.BaseSavedState
    {

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }

        /**
         * The Parcelable framework uses CREATOR to rebuild SavedState objects and arrays of them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

            @Override
            public final Object createFromParcel(Parcel parcel)
            {
                return new SavedState(parcel);
            }

            @Override
            public final Object[] newArray(int size)
            {
                return new SavedState[size];
            }

        };
        int visibility;

        private SavedState(Parcel parcel)
        {
            super(parcel);
            visibility = parcel.readInt();
        }
    }


    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // This default matches the attribute fallback below, so a layout without a duration still
        // gets 300.
        duration = 300;
        isOpen = false;
        fadeAnimation = null;
        // Only onAnimationEnd acts. Setting GONE rather than INVISIBLE also frees the panel's
        // layout space.
        animationListener = new Animation.AnimationListener() {

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                // The panel is removed from layout once the animation ends.
                setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public final void onAnimationStart(Animation animation)
            {
            }

        };
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private int duration;
    private boolean isOpen;
    private Animation fadeAnimation;
    Animation.AnimationListener animationListener;
}
