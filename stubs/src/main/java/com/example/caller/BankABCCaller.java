// 替身：农行掌银调用 SDK（此处无法获得），按插件的调用写成的小实现。
// 拉起掌银（包名 com.android.bankabc）的 Intent 带上 appId、callbackActivity、method、tokenId；
// 只有掌银中有 Activity 承接该 Intent 时才算可用（已安装且版本支持跳转）。
package com.example.caller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BankABCCaller {

    public static final String BANK_PACKAGE = "com.android.bankabc";
    public static final String ACTION_PAY = BANK_PACKAGE + ".action.PAY";

    public static boolean isBankABCAvaiable(Context context) {
        return context.getPackageManager()
            .resolveActivity(payIntent(), PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static void startBankABC(Activity activity, String appId, String callbackActivity,
                                    String method, String tokenId) {
        activity.startActivity(payIntent()
            .putExtra("appId", appId)
            .putExtra("callbackActivity", callbackActivity)
            .putExtra("method", method)
            .putExtra("tokenId", tokenId));
    }

    private static Intent payIntent() {
        return new Intent(ACTION_PAY).setPackage(BANK_PACKAGE);
    }
}
