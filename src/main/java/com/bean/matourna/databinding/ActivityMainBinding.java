/*
 * Wraps the inflated activity_main layout and exposes its bottom navigation view, which is looked
 * up once at construction. inflate creates the views without a parent, so the caller must set
 * getRoot as its content view to attach them.
 */
package com.bean.matourna.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.bean.matourna.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * What view binding generates for activity_main, with the members that MainActivity uses.
 */
public final class ActivityMainBinding {

    private final View rootView;

    public final BottomNavigationView navView;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        this.navView = rootView.findViewById(R.id.nav_view);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
