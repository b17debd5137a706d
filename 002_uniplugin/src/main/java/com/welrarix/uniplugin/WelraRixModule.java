/*
 * Lets the uni-app page check whether the BankABCCaller target app is usable, launch a payment in
 * it, and receive the result later. Both isAvailable and pay need a host Activity taken from the
 * SDK instance. Before pay launches the app, it hands its JS callback to WelraRixResultDispatcher,
 * so a successful launch returns nothing here; the payment result arrives afterwards through that
 * same callback. The dispatcher scans the host Activity's Intent for that result when the Activity
 * resumes or when checkPayResult is called. Every reply is a JSON object with a numeric code and a
 * message.
 */
package com.welrarix.uniplugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.caller.BankABCCaller;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class WelraRixModule extends UniModule {
    private static final String TAG = "WelraRixModule";

    /**
     * 判断设备是否已安装农行掌银（及其版本是否支持跳转）
     */
    @UniJSMethod(uiThread = true)
    public void isAvailable(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Activity activity = getActivity();
        // Without an Activity the reply still carries available=false, so the page can treat it
        // like an unavailable app, but with code -1 instead of 1.
        if (activity == null) {
            result.put("available", false);
            result.put("code", -1);
            result.put("message", "无法获取 Activity 上下文");
            invokeCallback(callback, result);
            return;
        }
        boolean available = BankABCCaller.isBankABCAvaiable(activity);
        result.put("available", available);
        result.put("code", available ? 0 : 1);
        result.put("message", available ? "农行掌银可用" : "未安装农行掌银或版本不支持");
        invokeCallback(callback, result);
    }

    /**
     * 调起农行掌银支付
     *
     * @param options 参数
     *                - tokenId: 支付令牌ID（必填）
     *                - method: 支付方法（必填）
     *                - appId: 应用标识（可选，默认取宿主包名）
     *                - callbackActivity: 支付结果回调Activity（可选，默认 io.dcloud.PandoraEntryActivity）
     *                - paymentUrl / param: 支付链接（可选，仅写入日志）
     * @param callback 返回调起失败信息或农行回传的支付结果
     */
    @UniJSMethod(uiThread = true)
    public void pay(JSONObject options, UniJSCallback callback) {
        // Codes returned directly: -1 no Activity, -2 null options, -3 missing tokenId or method,
        // 1 app missing or unsupported, -4 launch threw.
        JSONObject result = new JSONObject();
        Activity activity = getActivity();
        if (activity == null) {
            result.put("code", -1);
            result.put("message", "无法获取 Activity 上下文");
            invokeCallback(callback, result);
            return;
        }

        if (options == null) {
            result.put("code", -2);
            result.put("message", "参数不能为空");
            invokeCallback(callback, result);
            return;
        }

        String tokenId = options.getString("tokenId");
        String method = options.getString("method");
        // paymentUrl only appears in the log line and is never passed to startBankABC.
        String paymentUrl = options.getString("paymentUrl");
        // paymentUrl 缺失时兼容旧参数名 param
        if (TextUtils.isEmpty(paymentUrl)) {
            paymentUrl = options.getString("param");
        }
        // An empty string fails like a missing key, so {"tokenId":"","method":"x"} returns -3.
        if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(method)) {
            result.put("code", -3);
            result.put("message", "tokenId、method 为必填参数");
            invokeCallback(callback, result);
            return;
        }

        // 检查是否安装
        if (!BankABCCaller.isBankABCAvaiable(activity)) {
            result.put("code", 1);
            result.put("message", "没安装农行掌银或已安装农行掌银版本不支持");
            invokeCallback(callback, result);
            return;
        }

        // 读取可选参数
        String appId = options.getString("appId");
        // For example, with no appId and a host package named com.a.b, startBankABC receives
        // com.a.b.
        if (TextUtils.isEmpty(appId)) {
            // 缺省时使用宿主包名
            appId = activity.getPackageName();
        }
        String callbackActivity = options.getString("callbackActivity");
        if (TextUtils.isEmpty(callbackActivity)) {
            callbackActivity = "io.dcloud.PandoraEntryActivity";
        }

        // 注册本次支付的回调，农行支付完成后会回跳到宿主 Activity，
        // 由 WelraRixResultDispatcher 的静态回调接口原样返回给 H5 层
        WelraRixResultDispatcher.setPayCallback(callback);

        // When the launch succeeds, the callback stays pending. Registering it before the launch
        // means a result can be matched even if it arrives as soon as the host Activity resumes.
        try {
            Log.i(TAG, "startBankABC appId=" + appId + " callback=" + callbackActivity
                    + " method=" + method
                    + (TextUtils.isEmpty(paymentUrl) ? "" : " paymentUrl=" + paymentUrl));
            BankABCCaller.startBankABC(activity, appId, callbackActivity, method, tokenId);
        } catch (Exception e) {
            Log.e(TAG, "startBankABC failed", e);
            // The callback is unregistered because it is about to receive the -4 reply, and a
            // later Intent scan must not invoke it a second time.
            WelraRixResultDispatcher.clearPayCallback();
            result.put("code", -4);
            result.put("message", "调起农行掌银失败: " + e.getMessage());
            invokeCallback(callback, result);
        }
    }

    /**
     * 手动触发一次回调参数检查：扫描宿主 Activity 的 Intent 中农行回传的参数，
     * 支付结果通过 pay 时传入的 callback 返回给 H5。
     */
    @UniJSMethod(uiThread = true)
    public void checkPayResult(UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "无法获取 Activity 上下文");
            invokeCallback(callback, result);
            return;
        }
        // Any payment result found here goes to the callback registered by pay, not to this
        // method's callback, which receives code 0 whether or not a result was present.
        WelraRixResultDispatcher.handleActivityIntent(activity);
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "已检查回调参数");
        invokeCallback(callback, result);
    }

    /**
     * 应用恢复时检查宿主 Activity 的 Intent 中是否带有农行回调参数。
     */
    @Override
    public void onActivityResume() {
        // This runs on every resume, including ones unrelated to payment. The dispatcher's
        // duplicate check and extra removal keep one result from being delivered twice.
        super.onActivityResume();
        Activity activity = getActivity();
        if (activity != null) {
            WelraRixResultDispatcher.handleActivityIntent(activity);
        }
    }

    /**
     * This returns null when the SDK instance is missing or its context is not an Activity; each
     * public method turns that null into code -1.
     */
    private Activity getActivity() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return (Activity) mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * A null callback is skipped silently, so replies for it are simply dropped.
     */
    private void invokeCallback(UniJSCallback callback, JSONObject data) {
        if (callback != null) {
            callback.invoke(data);
        }
    }
}
