package net.renvivel.androxplorerbase.ui;

import android.view.MotionEvent;

/**
 * Events of the pager that holds the panes.
 */
public interface PagerListener {
    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float offset, int offsetPixels);

    void onPageChanged(int oldPage, int newPage);

    void onPageSelected(int page, boolean byClick);

    void onTouch(MotionEvent event);
}
