/*
 * Launcher activity whose only content is a two-page ViewPager: page 0 is the native camera
 * fragment and page 1 the lights fragment, so the lights page is one swipe from the camera. The
 * launch test expects the first analytics log line to read "screen ActivityCameraLights", the same
 * string activityName returns.
 */
package com.calronix.pablo.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calronix.pablo.R;
import com.calronix.pablo.fragments.FragmentCameraNative;
import com.calronix.pablo.fragments.FragmentLights;

/**
 * Launcher screen: the camera page and, one swipe away, the lights page.
 */
public class ActivityCameraLights extends PabloActivity {

    @Override
    protected String activityName() {
        return "ActivityCameraLights";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_lights);

        ViewPager pager = findViewById(R.id.vpager_camera_lights);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when a page has no fragment yet, so
                // returning a new instance here is expected; any position other than 0 gives the
                // lights page.
                return position == 0 ? new FragmentCameraNative() : new FragmentLights();
            }

            @Override
            public int getCount() {
                // Must agree with getItem: position 0 is the camera and position 1 the lights, and
                // there are no other pages.
                return 2;
            }
        });
    }
}
