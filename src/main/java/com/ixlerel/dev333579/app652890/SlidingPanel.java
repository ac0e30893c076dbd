/*
 * A LinearLayout that reads an animation duration from its SlidingPanel attributes and loads the
 * fade animation when it is constructed. animationListener hides the panel with GONE once an
 * animation it is attached to finishes. SavedState carries one int through the view's saved
 * instance state.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking layout space.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads the superclass state first and then savedValue, matching the order in which
         * writeToParcel writes them. Changing one order without the other breaks restoring.
         */
        private SavedState(Parcel in) {
            super(in);

            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
