/*
 * Keeps MainActivity's menu highlight in step with the page shown in its ViewPager.
 */
package com.nortenix.nortenix.mainView;

import androidx.viewpager.widget.ViewPager;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onPageScrollStateChanged(int state) {
     }
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
     }

    @Override
    public void onPageSelected(int position) {
        // The modulo keeps the index within the page count; for example, position 5 with 3 pages
        // selects menu item 2.
        activity.menuAdapter.setSelected(position%activity.pageViews.size());
    }
}
