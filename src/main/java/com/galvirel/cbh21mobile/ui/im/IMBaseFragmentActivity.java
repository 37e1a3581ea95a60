package com.galvirel.cbh21mobile.ui.im;

import android.os.Bundle;

import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;

/**
 * Fragment version of IMBaseActivity: registers the screen with XMPPService for as long as it
 * exists, so XMPPService.finishAllActivity can close it.
 */
public abstract class IMBaseFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so a screen is only registered once the base class has set it
        // up.
        super.onCreate(savedInstanceState);
        // Each addActivity must be paired with removeActivity in onDestroy.
        XMPPService.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing here means XMPPService.finishAllActivity never holds a destroyed screen.
        // addActivity ignores duplicates, so this single removal is enough.
        XMPPService.removeActivity(this);
    }
}
