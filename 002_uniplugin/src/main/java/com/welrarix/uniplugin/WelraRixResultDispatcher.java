/*
 * Reads the result string that the paying app leaves in the host Activity's Intent and delivers it
 * as JSON to the JS callback registered by the last pay call. The state lives in static fields
 * shared by every module instance: one pending callback and the last delivered string. Call
 * setPayCallback before launching the payment, then handleActivityIntent on resume or on a manual
 * check. Each payment result is delivered at most once, and the callback is released afterwards.
 */
package com.welrarix.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 农行支付回调分发器：从 Intent 中读取农行掌银回传的参数，
 * 通过静态持有的 UniJSCallback 返回给 H5 层。
 */
public class WelraRixResultDispatcher {

    private static final String TAG = "WelraRixResultDispatcher";

    /** 农行掌银传递回调参数的 intent key */
    static final String EXTRA_CALLBACK_PARAM = "from_bankabc_param";

    /**
     * This holds a single slot, so a second pay call replaces a callback still waiting from an
     * earlier one.
     */
    private static UniJSCallback payCallback;

    /** 最近一次已处理的回调参数，用于去重 */
    private static String lastHandledParam;

    /**
     * Resetting the duplicate key lets a new payment deliver a result string that is identical to
     * the previous one.
     */
    static void setPayCallback(UniJSCallback callback) {
        payCallback = callback;
        lastHandledParam = null;
    }

    static void clearPayCallback() {
        payCallback = null;
    }

    /**
     * 从 Activity 的 Intent 中提取回调参数并返回给 H5。
     * WelraRixModule 会在 onActivityResume 与 checkPayResult 时调用本方法。
     */
    static void handleActivityIntent(Activity activity) {
        if (activity == null) {
            return;
        }
        handleIntent(activity.getIntent(), activity);
    }

    /**
     * 检查 Intent 内是否带有农行支付回调参数，有则通过 JS 回调返回给 H5。
     *
     * @param intent  当前 Intent
     * @param activity 宿主 Activity
     */
    static void handleIntent(Intent intent, Activity activity) {
        if (intent == null) {
            return;
        }
        String param = intent.getStringExtra(EXTRA_CALLBACK_PARAM);
        if (TextUtils.isEmpty(param)) {
            return;
        }
        // getIntent can keep returning the same Intent across resumes, so a string equal to the
        // last delivered one is ignored.
        if (TextUtils.equals(param, lastHandledParam)) {
            return;
        }
        lastHandledParam = param;

        // 读取后清除，避免重复回调
        intent.removeExtra(EXTRA_CALLBACK_PARAM);

        // The reply contains raw, then every parsed pair, then success, which is written last and
        // so overrides any parsed key named success.
        JSONObject result = new JSONObject();
        result.put("raw", param);

        // 解析出的字段并入结果，直接透传给 H5 层
        parseCallbackParam(param, result);
        // 掌银回传 STT=0000 表示支付成功，其余为失败或取消
        result.put("success", "0000".equals(result.getString("STT")));

        Log.i(TAG, "received pay result: " + result.toJSONString());

        // With no pending callback, the result is only logged, yet it is still recorded as handled
        // and removed from the Intent.
        if (payCallback != null) {
            payCallback.invoke(result);
            payCallback = null;
        }
    }

    /**
     * 尝试从 k=v&k2=v2 形式中解析出明细字段
     */
    private static void parseCallbackParam(String param, JSONObject result) {
        try {
            // Values are taken as-is, without URL decoding; a repeated key keeps its last value.
            String[] pairs = param.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf('=');
                // idx > 0 rejects an empty key and idx < length-1 rejects an empty value, so
                // "STT=0000&A=&=b" yields only STT.
                if (idx > 0 && idx < pair.length() - 1) {
                    String key = pair.substring(0, idx);
                    String value = pair.substring(idx + 1);
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parse callback param failed", e);
        }
    }
}
