package com.nortenix.nortenix.mainView;

import android.support.v4.view.ViewPager;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void a(int state) {
     }
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
     }

    @Override
    public void b(int position) {
        // The position is taken modulo the page count, so the menu index always stays within
        // pageViews.
        activity.menuAdapter.setSelectedIndex(position%activity.pageViews.size());
    }
}
