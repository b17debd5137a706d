/*
 * Receives the intent the banking app sends back after payment, hands it to
 * WelraRixResultDispatcher.handleIntent, then brings the host app's launch activity forward and
 * finishes itself, both on first creation and when an existing instance gets a new intent.
 */
package com.welrarix.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 农行掌银支付结果回调承接页。
 * <p>
 * 该页面被掌银拉起后，将回调参数派发给 WelraRixResultDispatcher，再立即返回原应用。
 */
public class WelraRixCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchPayResult(getIntent());
        returnToApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dispatchPayResult(intent);
        returnToApp();
    }

    private void dispatchPayResult(Intent intent) {
        if (intent != null) {
            WelraRixResultDispatcher.handleIntent(intent, this);
        }
    }

    private void returnToApp() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running launch activity instead of stacking a new
            // copy; finish still runs when no launch intent exists.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }
        finish();
    }
}
