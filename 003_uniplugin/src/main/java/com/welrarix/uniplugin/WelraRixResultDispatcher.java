/*
 * Holds static, process-wide state that links one pending pay call to a result arriving later in
 * an intent extra. handleIntent parses the extra's key=value pairs into JSON. It then either
 * invokes the pending callback once and drops it, or keeps the result for consumeLastPayResult.
 * lastHandledParam stops one extra from being dispatched twice when both the callback activity and
 * a resumed host see it.
 */
package com.welrarix.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 农行掌银支付结果分发器。
 * <p>
 * 掌银支付回调通过导出 Activity 返回，回调参数进入拉起支付的原应用进程后，
 * 在这里转成最新一次 uni-app JS 回调。
 */
public class WelraRixResultDispatcher {

    private static final String TAG = "WelraRixResultDispatcher";

    static final String EXTRA_CALLBACK_PARAM = "from_bankabc_param";

    private static UniJSCallback payCallback;
    private static String lastHandledParam;
    private static JSONObject lastPayResult;

    static void setPayCallback(UniJSCallback callback) {
        payCallback = callback;
        // A new payment resets the duplicate guard and discards any stored result, so only results
        // arriving after this call are reported.
        lastHandledParam = null;
        lastPayResult = null;
    }

    static void clearPayCallback() {
        payCallback = null;
    }

    static void handleActivityIntent(Activity activity) {
        if (activity == null) {
            return;
        }
        handleIntent(activity.getIntent(), activity);
    }

    static void handleIntent(Intent intent, Activity activity) {
        if (intent == null) {
            return;
        }
        String param = intent.getStringExtra(EXTRA_CALLBACK_PARAM);
        if (TextUtils.isEmpty(param)) {
            return;
        }
        if (TextUtils.equals(param, lastHandledParam)) {
            return;
        }
        lastHandledParam = param;
        // Removing the extra keeps later getIntent reads from finding it again.
        intent.removeExtra(EXTRA_CALLBACK_PARAM);

        JSONObject result = new JSONObject();
        result.put("raw", param);
        parseCallbackParam(param, result);
        // 掌银回传 STT=0000 表示支付成功，其余为失败或取消
        result.put("success", "0000".equals(result.getString("STT")));

        Log.i(TAG, "received pay result: " + result.toJSONString());
        if (payCallback != null) {
            payCallback.invoke(result);
            // A callback answers only once, so any further result is stored in lastPayResult.
            payCallback = null;
            lastPayResult = null;
        } else {
            lastPayResult = result;
        }
    }

    private static void parseCallbackParam(String param, JSONObject result) {
        try {
            String[] pairs = param.split("&");
            for (String pair : pairs) {
                String item = pair.trim();
                if (item.isEmpty()) {
                    continue;
                }
                int idx = item.indexOf('=');
                // Both key and value must be non-empty: "STT=0000" is kept as STT 0000, while "=x"
                // and "STT=" are skipped. A repeated key keeps the later value, and a missing STT
                // makes success false.
                if (idx > 0 && idx < item.length() - 1) {
                    result.put(item.substring(0, idx).trim(), item.substring(idx + 1).trim());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parse callback param failed", e);
        }
    }

    static JSONObject consumeLastPayResult() {
        JSONObject result = lastPayResult;
        lastPayResult = null;
        return result;
    }
}
