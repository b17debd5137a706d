// 替身：uni-app 运行时（宿主程序，无仓库提供）的页面实例，只含插件用到的成员。
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
