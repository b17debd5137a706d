/*
 * Runs the module as a uni-app host would under Robolectric and prints each JS callback.
 * hostActivity also registers the host as its package's MAIN/LAUNCHER entry, so the callback page
 * has a host Intent to return to. run() calls isAvailable and pay. When pay starts the bank, run()
 * reads the callbackActivity extra and builds that class by reflection, giving it the return
 * string as its Intent. The page then delivers the result before checkPayResult runs.
 * WelraRixModuleTest reuses hostActivity, module and installBank.
 */
package com.welrarix.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;
import com.example.caller.BankABCCaller;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * 示例：在 Robolectric 下做 uni-app 宿主的那部分，调用插件并打印每个回调。
 * 不在测试集中，由 README 的命令以 -Dtest=WelraRixExample 运行；
 * 输入：-DbankInstalled=false、-Doptions='{...}'、-Dreturn='k=v&k2=v2'。
 */
@RunWith(RobolectricTestRunner.class)
public class WelraRixExample {

    /** 宿主 Activity，登记为宿主包的启动页。 */
    static Activity hostActivity(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // ComponentName(activity, type) takes the host's own package name; the tests expect the
        // page's return Intent to carry that package.
        ComponentName launcher = new ComponentName(activity, type);
        addActivity(activity, launcher, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        return activity;
    }

    /** 宿主创建模块：uni-app 实例包着宿主 Activity。 */
    static WelraRixModule module(Activity activity) {
        WelraRixModule module = new WelraRixModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /** 设备上装上掌银：包管理器里有一个承接支付跳转的 Activity。 */
    static void installBank(Activity activity) {
        ComponentName pay = new ComponentName(BankABCCaller.BANK_PACKAGE, "com.android.bankabc.PayActivity");
        addActivity(activity, pay, BankABCCaller.ACTION_PAY, Intent.CATEGORY_DEFAULT);
    }

    /**
     * Host and bank registration share this helper: it adds the activity once and a filter with
     * exactly one action and one category, and a resolve must match both.
     */
    private static void addActivity(Activity activity, ComponentName name, String action, String category) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(name, filter);
    }

    private static UniJSCallback print(String call) {
        return data -> System.out.println(call + " " + data);
    }

    @Test
    public void run() throws Exception {
        Activity host = hostActivity(Activity.class);
        // Anything but the exact string "false", including an unset property, installs the bank.
        if (!"false".equals(System.getProperty("bankInstalled"))) {
            installBank(host);
        }
        WelraRixModule module = module(host);
        module.isAvailable(print("isAvailable"));
        module.pay(JSONObject.parseObject(System.getProperty("options",
            "{\"tokenId\":\"TOKEN-001\",\"method\":\"pay\"}")), print("pay"));

        // null means pay did not start the bank, so no return is simulated.
        Intent bank = shadowOf(host).getNextStartedActivity();
        if (bank != null) {
            JSONObject values = new JSONObject();
            for (String key : bank.getExtras().keySet()) {
                values.put(key, bank.getStringExtra(key));
            }
            System.out.println("bankIntent " + bank.getPackage() + " " + values);
            // 掌银支付完成，拉起 pay 交给它的回调页
            String callbackActivity = bank.getStringExtra("callbackActivity");
            // The target class comes from the extra, so run follows whichever callback page pay
            // chose, within the host package.
            Intent back = new Intent().setClassName(host, callbackActivity).putExtra("from_bankabc_param",
                System.getProperty("return", "orderNo=A100&STT=0000&amount=0.01"));
            // Class.forName fails with ClassNotFoundException, and asSubclass with
            // ClassCastException, unless the name is an Activity subclass on the test classpath.
            // setup() runs the lifecycle through resume, so the page handles the return before
            // checkPayResult.
            Robolectric.buildActivity(Class.forName(callbackActivity).asSubclass(Activity.class), back).setup();
        }
        // The page has already handed the return to the pay callback, so the tests expect this to
        // answer code 0 with no result left.
        module.checkPayResult(print("checkPayResult"));
    }
}
