/*
 * Checks the module's JS methods using the host helpers from WelraRixExample, storing every
 * callback payload in results so that each test can assert on the count and on the latest
 * JSONObject. The pay callback is static state in WelraRixResultDispatcher, so setUp clears it
 * before building a fresh host and module; otherwise a callback from an earlier test could receive
 * this test's bank return. The tests cover availability, the launch Intent's extras, the codes -1
 * to -4 and 1, and a bank return on the host Intent reaching the pay callback exactly once.
 */
package com.welrarix.uniplugin;

import static com.welrarix.uniplugin.WelraRixExample.installBank;
import static com.welrarix.uniplugin.WelraRixExample.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
public class WelraRixModuleTest {

    public static class UnlaunchableActivity extends Activity {
        @Override
        public void startActivity(Intent intent) {
            // Every launch throws, so pay fails after the bank check has passed, which gives code
            // -4.
            throw new ActivityNotFoundException("拒绝");
        }
    }

    private final List<JSONObject> results = new ArrayList<>();
    /**
     * The cast assumes every payload is a JSONObject; any other type fails the test with
     * ClassCastException.
     */
    private final UniJSCallback callback = data -> results.add((JSONObject) data);
    private Activity host;
    private WelraRixModule module;

    @Before
    public void setUp() {
        WelraRixResultDispatcher.setPayCallback(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = module(host);
    }

    private JSONObject last() {
        // Throws IndexOutOfBoundsException while results is empty, so call it only after some
        // callback has answered.
        return results.get(results.size() - 1);
    }

    private void pay() {
        module.pay(JSONObject.parseObject("{\"tokenId\":\"T1\",\"method\":\"m\"}"), callback);
    }

    private void bankReturns(String param) {
        // Replaces the host's Intent, which is where onActivityResume and checkPayResult look for
        // the bank's return string.
        host.setIntent(new Intent().putExtra("from_bankabc_param", param));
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
        // A successful launch answers nothing yet; the pay callback is held until the bank
        // returns.
        assertTrue(results.isEmpty());
        Intent bank = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.bankabc", bank.getPackage());
        assertEquals(host.getPackageName(), bank.getStringExtra("appId"));
        // With no callbackActivity option, pay falls back to this class name.
        assertEquals("io.dcloud.PandoraEntryActivity", bank.getStringExtra("callbackActivity"));
        assertEquals("m", bank.getStringExtra("method"));
        assertEquals("T1", bank.getStringExtra("tokenId"));
    }

    @Test
    public void payRefusesBadOptionsMissingBankAndFailedLaunch() {
        module.pay(null, callback);
        // Null options give -2, an empty method gives -3, and valid options without the bank
        // installed give 1.
        assertEquals(-2, last().getIntValue("code"));
        module.pay(JSONObject.parseObject("{\"tokenId\":\"T1\",\"method\":\"\"}"), callback);
        assertEquals(-3, last().getIntValue("code"));
        pay();
        assertEquals(1, last().getIntValue("code"));

        // The new host must also get installBank, or pay would stop at code 1 before trying to
        // launch.
        host = Robolectric.buildActivity(UnlaunchableActivity.class).setup().get();
        installBank(host);
        module = module(host);
        pay();
        assertEquals(-4, last().getIntValue("code"));
        // 调起失败后不再等待回调
        bankReturns("a=1");
        module.onActivityResume();
        // The four answers are -2, -3, 1 and -4; resume adds none because the failed launch left
        // no pay callback waiting.
        assertEquals(4, results.size());
    }

    @Test
    public void noActivityAnswersMinusOne() {
        module.mUniSDKInstance = null;
        module.isAvailable(callback);
        // With no instance, all three calls answer -1 instead of throwing, even with an empty
        // options object.
        module.pay(new JSONObject(), callback);
        module.checkPayResult(callback);
        assertEquals(3, results.size());
        for (JSONObject result : results) {
            assertEquals(-1, result.getIntValue("code"));
        }
    }

    @Test
    public void resumeDeliversBankReturnToPayCallbackOnce() {
        installBank(host);
        pay();
        // The pieces test the parser: "&&" gives an empty piece, "b=" an empty value, "=c" an
        // empty key and "d" no '='. None of these is kept, so only a and STT join raw and success,
        // four keys in all.
        bankReturns("a=1&&b=&=c&d&STT=0000");
        module.onActivityResume();
        assertEquals(1, results.size());
        assertEquals("a=1&&b=&=c&d&STT=0000", last().getString("raw"));
        assertTrue(last().getBooleanValue("success"));
        assertEquals("1", last().getString("a"));
        assertEquals("0000", last().getString("STT"));
        assertEquals(4, last().size());

        // 同一参数再回跳一次：不再回调
        bankReturns("a=1&&b=&=c&d&STT=0000");
        module.onActivityResume();
        // A repeated identical return is dropped on resume, and checkPayResult with a null
        // callback does not throw; the count stays at 1.
        module.checkPayResult(null);
        assertEquals(1, results.size());
    }

    @Test
    public void checkPayResultScansHostIntentForPayCallback() {
        installBank(host);
        pay();
        bankReturns("STT=9999&x=9");
        // This time checkPayResult, not resume, hands the return to the pay callback: results[0]
        // is the pay result (STT=9999 gives success false) and results[1] is checkPayResult's own
        // code-0 answer.
        module.checkPayResult(callback);
        assertEquals(2, results.size());
        assertEquals("9", results.get(0).getString("x"));
        assertFalse(results.get(0).getBooleanValue("success"));
        assertEquals(0, last().getIntValue("code"));
        assertEquals("已检查回调参数", last().getString("message"));
    }
}
