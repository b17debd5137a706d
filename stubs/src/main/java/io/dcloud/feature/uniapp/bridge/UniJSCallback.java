// 替身：uni-app 运行时（宿主程序，无仓库提供）交给插件的 JS 回调，只含插件用到的成员。
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
