package com.galvirel.cbh21mobile;

import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a TabActivity: each added tab also gets its indicator view in the TabWidget. */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

    @RealObject
    TabHost realHost;

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        // The tab is added first; its indicator is a plain TextView with the spec's label, so tab
        // names show in texts and screenshots.
        super.addTab(spec);
        TextView indicator = new TextView(realHost.getContext());
        indicator.setText(shadowOf(spec).getIndicatorLabel());
        realHost.getTabWidget().addView(indicator);
    }
}
