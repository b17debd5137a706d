// 替身：uni-app 运行时（宿主程序，无仓库提供）的插件模块基类，只含插件用到的成员；
// 宿主创建模块后填入 mUniSDKInstance，并在宿主 Activity 恢复时调用 onActivityResume()。
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }
}
