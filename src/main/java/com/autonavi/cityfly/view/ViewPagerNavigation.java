/*
 * Draws a row of page-indicator dots. init rebuilds one ImageView per page, and setSelectedDot
 * then marks one dot selected and the rest unselected. init must run before setSelectedDot,
 * because the dot array is created only there.
 */
package com.autonavi.cityfly.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.autonavi.cityfly.R;

public class ViewPagerNavigation extends LinearLayout
{
    private ImageView[] mDots;

    public ViewPagerNavigation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init(int count)
    {

        removeAllViews();

        mDots = new ImageView[count];

        for (int i = 0; i < count; i++) {
            mDots[i] = new ImageView(getContext());
            // The 50 by 50 size is in pixels, so it does not scale with screen density.
            mDots[i].setLayoutParams(new LayoutParams(50, 50));
            mDots[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mDots[i]);
        }
    }

    public void setSelectedDot(int position)
    {
        // A position outside 0 to count-1 leaves every dot unselected.
        for (int i = 0; i < mDots.length; i++) {
            if (i == position) {
                mDots[i].setImageResource(R.drawable.dot_selected);
            } else {
                mDots[i].setImageResource(R.drawable.dot_unselected);
            }
        }
    }
}
