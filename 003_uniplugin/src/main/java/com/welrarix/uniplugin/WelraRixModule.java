/*
 * Exposes three JS methods to uni-app pages: isAvailable checks whether the banking app can be
 * launched, pay validates options and starts it, and checkPayResult asks for a result that has
 * arrived but not been reported yet. pay stores its JS callback in WelraRixResultDispatcher before
 * launching. A result that later arrives through the callback activity or the resumed host intent
 * then goes to that callback. When no callback is pending, the result waits for checkPayResult.
 * Every reply is a JSON object with a numeric code and a message.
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

/**
 * 农行掌银 uni-app 原生插件。
 * 只负责在 DCloud UniModule 生命周期内拉起掌银并接收支付回调。
 */
public class WelraRixModule extends UniModule {

    private static final String TAG = "WelraRixModule";

    @UniJSMethod(uiThread = true)
    public void isAvailable(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Activity activity = getActivity();
        // Without an Activity the bank check cannot run, so the reply carries code -1 and
        // available false.
        if (activity == null) {
            result.put("available", false);
            result.put("code", -1);
            result.put("message", "无法获取 Activity 上下文");
            invokeCallback(callback, result);
            return;
        }

        boolean available = BankABCCaller.isBankABCAvaiable(activity);
        result.put("available", available);
        // Code 0 means usable and 1 means not installed or unsupported, which matches the code pay
        // uses for the same case.
        result.put("code", available ? 0 : 1);
        result.put("message", available ? "农行掌银可用" : "未安装农行掌银或版本不支持");
        invokeCallback(callback, result);
    }

    @UniJSMethod(uiThread = true)
    public void pay(JSONObject options, UniJSCallback callback) {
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
        String paymentUrl = options.getString("paymentUrl");
        // paymentUrl falls back to the "param" key and is only written to the log; startBankABC
        // never receives it.
        if (TextUtils.isEmpty(paymentUrl)) {
            paymentUrl = options.getString("param");
        }

        // Checks run in a fixed order: context (-1), options (-2), tokenId and method (-3), then
        // availability (1). The first failing check decides the code.
        if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(method)) {
            result.put("code", -3);
            result.put("message", "tokenId、method 为必填参数");
            invokeCallback(callback, result);
            return;
        }

        if (!BankABCCaller.isBankABCAvaiable(activity)) {
            result.put("code", 1);
            result.put("message", "没安装农行掌银或已安装农行掌银版本不支持");
            invokeCallback(callback, result);
            return;
        }

        // A missing appId becomes the host package name and a missing callbackActivity becomes
        // WelraRixCallbackActivity. For example, options with only tokenId and method launch with
        // both defaults.
        String appId = options.getString("appId");
        if (TextUtils.isEmpty(appId)) {
            appId = activity.getPackageName();
        }

        String callbackActivity = options.getString("callbackActivity");
        if (TextUtils.isEmpty(callbackActivity)) {
            callbackActivity = WelraRixCallbackActivity.class.getName();
        }

        // 注册回调后再拉起掌银。掌银支付成功会走 exported callback activity；
        // 如果用户直接返回当前页面，则由 checkPayResult 主动查询。
        WelraRixResultDispatcher.setPayCallback(callback);
        try {
            Log.i(TAG, "startBankABC appId=" + appId
                + " callback=" + callbackActivity
                + " method=" + method
                + " tokenId=***"
                + (TextUtils.isEmpty(paymentUrl) ? "" : " paymentUrl=" + paymentUrl));
            BankABCCaller.startBankABC(activity, appId, callbackActivity, method, tokenId);
        } catch (Exception e) {
            // The stored callback is cleared before the -4 reply, so a stray result arriving later
            // is kept for checkPayResult instead of invoking a callback that has already answered.
            Log.e(TAG, "startBankABC failed", e);
            WelraRixResultDispatcher.clearPayCallback();
            result.put("code", -4);
            result.put("message", "调起农行掌银失败: " + e.getMessage());
            invokeCallback(callback, result);
        }
    }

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
        // Reading the host activity's own intent first picks up a result delivered there.
        // consumeLastPayResult then returns the stored result and clears it, so a second call
        // reports "no callback".
        WelraRixResultDispatcher.handleActivityIntent(activity);
        JSONObject result = WelraRixResultDispatcher.consumeLastPayResult();
        if (result == null) {
            result = new JSONObject();
            // Code 0 here only means nothing is pending, not that payment succeeded; payment
            // outcome appears only in dispatched results through their success field.
            result.put("code", 0);
            result.put("message", "无支付回调");
        }
        invokeCallback(callback, result);
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Each resume rechecks the host intent, so a result delivered to the host activity is
            // dispatched even if the page never calls checkPayResult.
            WelraRixResultDispatcher.handleActivityIntent(activity);
        }
    }

    private Activity getActivity() {
        // Returns null when the instance is gone or its context is not an Activity; each JS method
        // turns that into code -1, and resume handling simply skips.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return (Activity) mUniSDKInstance.getContext();
        }
        return null;
    }

    private void invokeCallback(UniJSCallback callback, JSONObject data) {
        if (callback != null) {
            callback.invoke(data);
        }
    }

}
