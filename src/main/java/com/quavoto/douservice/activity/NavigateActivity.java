/*
 * Shows a three-page intro pager, each page a NavigationPageFragment built from its index, with a
 * circle indicator following the pager.
 */
package com.quavoto.douservice.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.BindView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.fragment.NavigationPageFragment;
import com.quavoto.douservice.view.viewpager.CirclePageIndicator;

public class NavigateActivity extends BaseActivity {

    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.indicator)
    CirclePageIndicator indicator;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_navigate;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        NavigationViewPagerAdapter adapter = new NavigationViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
    }

    public class NavigationViewPagerAdapter extends FragmentPagerAdapter {

        public NavigationViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position, so each page is created once and then kept.
            return NavigationPageFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            // Three pages, so newInstance only receives indexes 0, 1 and 2.
            return 3;
        }
    }

}
