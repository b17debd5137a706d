/*
 * Checks the module together with WelraRixCallbackActivity, the page the bank returns to, and
 * stores every callback payload in results. The pay callback is static state in
 * WelraRixResultDispatcher, so setUp clears it before building a launcher-registered host and a
 * fresh module. A bank return goes to a waiting pay callback once; if none is waiting, one later
 * checkPayResult gets it, and a repeated identical return is dropped. In the shown cases, the page
 * then starts the host package's MAIN Intent and finishes.
 */
package com.welrarix.uniplugin;

import static com.welrarix.uniplugin.WelraRixExample.hostActivity;
import static com.welrarix.uniplugin.WelraRixExample.installBank;
import static com.welrarix.uniplugin.WelraRixExample.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelraRixModuleTest {

    public static class UnlaunchableActivity extends Activity {
        @Override
        public void startActivity(Intent intent) {
            // Every launch throws, so pay fails with -4 even though installBank registered the
            // bank.
            throw new ActivityNotFoundException("拒绝");
        }
    }

    private final List<JSONObject> results = new ArrayList<>();
    /**
     * The cast assumes every payload is a JSONObject; any other type fails with
     * ClassCastException.
     */
    private final UniJSCallback callback = data -> results.add((JSONObject) data);
    private Activity host;
    private WelraRixModule module;

    @Before
    public void setUp() {
        WelraRixResultDispatcher.setPayCallback(null);
        host = hostActivity(Activity.class);
        module = module(host);
    }

    private JSONObject last() {
        // Throws IndexOutOfBoundsException while results is empty, so call it only after an
        // answer.
        return results.get(results.size() - 1);
    }

    private static Intent bankReturn(String param) {
        // Builds the Intent the callback page reads: the return string goes in from_bankabc_param.
        return new Intent().putExtra("from_bankabc_param", param);
    }

    private void pay() {
        module.pay(JSONObject.parseObject("{\"tokenId\":\"T1\",\"method\":\"m\"}"), callback);
    }

    @Test
    public void isAvailableFollowsBankApp() {
        module.isAvailable(callback);
        assertFalse(last().getBooleanValue("available"));
        installBank(host);
        module.isAvailable(callback);
        assertEquals(0, last().getIntValue("code"));
    }

    @Test
    public void payLaunchesBankAppWithDefaults() {
        installBank(host);
        pay();
        assertTrue(results.isEmpty());
        Intent bank = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.bankabc", bank.getPackage());
        assertEquals(host.getPackageName(), bank.getStringExtra("appId"));
        // With no callbackActivity option, pay names WelraRixCallbackActivity as the page the bank
        // should return to.
        assertEquals(WelraRixCallbackActivity.class.getName(), bank.getStringExtra("callbackActivity"));
        assertEquals("m", bank.getStringExtra("method"));
        assertEquals("T1", bank.getStringExtra("tokenId"));
    }

    @Test
    public void payRefusesBadOptionsMissingBankAndFailedLaunch() {
        module.pay(null, callback);
        // Null options give -2, an empty tokenId gives -3, and valid options without the bank
        // installed give 1.
        assertEquals(-2, last().getIntValue("code"));
        module.pay(JSONObject.parseObject("{\"tokenId\":\"\",\"method\":\"m\"}"), callback);
        assertEquals(-3, last().getIntValue("code"));
        pay();
        assertEquals(1, last().getIntValue("code"));

        // The new host needs hostActivity registration and installBank too, or pay would stop at
        // code 1.
        host = hostActivity(UnlaunchableActivity.class);
        installBank(host);
        module = module(host);
        pay();
        assertEquals(-4, last().getIntValue("code"));
        // 调起失败后不再等待回调：回传结果被保留
        Robolectric.buildActivity(WelraRixCallbackActivity.class, bankReturn("a=1")).create();
        // There are still four answers (-2, -3, 1, -4) because the failed launch left no pay
        // callback waiting. The page's create() kept the a=1 return, and checkPayResult hands it
        // over below.
        assertEquals(4, results.size());
        module.checkPayResult(callback);
        assertEquals("a=1", last().getString("raw"));
    }

    @Test
    public void noActivityAnswersMinusOne() {
        // With no instance, all three calls answer -1 instead of throwing, even for empty options.
        module.mUniSDKInstance = null;
        module.isAvailable(callback);
        module.pay(new JSONObject(), callback);
        module.checkPayResult(callback);
        assertEquals(3, results.size());
        for (JSONObject result : results) {
            assertEquals(-1, result.getIntValue("code"));
        }
    }

    @Test
    public void bankReturnReachesPayCallbackOnceAndGoesBackToHost() {
        installBank(host);
        pay();
        // Robolectric keeps one started-activity queue for all activities; draining the bank
        // Intent here lets the page's query below return the page's own Intent.
        shadowOf(host).getNextStartedActivity();
        // create() alone is enough: the page reads its Intent and the waiting pay callback gets
        // raw, success and the parsed pairs.
        Activity page = Robolectric.buildActivity(WelraRixCallbackActivity.class, bankReturn("a=1&STT=0000")).create().get();
        assertEquals(1, results.size());
        assertEquals("a=1&STT=0000", last().getString("raw"));
        assertTrue(last().getBooleanValue("success"));
        assertEquals("1", last().getString("a"));
        Intent next = shadowOf(page).getNextStartedActivity();
        // After delivering, the page starts a MAIN Intent for the host package and finishes
        // itself.
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals(host.getPackageName(), next.getPackage());
        assertTrue(page.isFinishing());

        // 同一参数再来一次：不再回调，也不保留
        Robolectric.buildActivity(WelraRixCallbackActivity.class, bankReturn("a=1&STT=0000")).create();
        // The identical return is dropped: no second pay callback, and checkPayResult finds
        // nothing kept.
        assertEquals(1, results.size());
        module.checkPayResult(callback);
        assertEquals("无支付回调", last().getString("message"));
    }

    @Test
    public void newIntentWithoutWaitingCallbackKeepsParsedResult() {
        // Built with an empty Intent, so create finds no return; the return arrives only through
        // newIntent.
        ActivityController<WelraRixCallbackActivity> page =
            Robolectric.buildActivity(WelraRixCallbackActivity.class, new Intent()).create();
        // Drains the Intent the page started on create, so the query at the end sees the one that
        // follows newIntent.
        shadowOf(page.get()).getNextStartedActivity();
        // " a = 1 " reads back as a=1, so keys and values are trimmed; the empty, keyless and
        // valueless pieces are dropped, leaving three keys including raw.
        page.newIntent(bankReturn(" a = 1 &&b=&=c&d"));
        // No pay is waiting, so the result is kept for checkPayResult instead of being delivered.
        assertTrue(results.isEmpty());
        module.checkPayResult(callback);
        assertEquals(" a = 1 &&b=&=c&d", last().getString("raw"));
        assertEquals("1", last().getString("a"));
        assertEquals(3, last().size());
        assertEquals(host.getPackageName(), shadowOf(page.get()).getNextStartedActivity().getPackage());
    }

    @Test
    public void checkPayResultScansHostIntentThenAnswersNone() {
        host.setIntent(bankReturn("x=9"));
        // With no pay callback waiting, checkPayResult returns the parsed host-Intent result to
        // its own callback; the second call sees the same Intent and answers code 0 with no
        // result.
        module.checkPayResult(callback);
        assertEquals("9", last().getString("x"));
        module.checkPayResult(callback);
        assertEquals(0, last().getIntValue("code"));
        assertEquals("无支付回调", last().getString("message"));
    }

    @Test
    public void resumeDeliversHostIntentResultToPayCallback() {
        installBank(host);
        pay();
        host.setIntent(bankReturn("STT=9999&x=9"));
        // Resume reads the host Intent and gives the result to the waiting pay callback, with
        // success false for STT=9999. Since it was delivered, consumeLastPayResult then finds
        // nothing.
        module.onActivityResume();
        assertEquals("9", last().getString("x"));
        assertFalse(last().getBooleanValue("success"));
        assertNull(WelraRixResultDispatcher.consumeLastPayResult());
    }
}
