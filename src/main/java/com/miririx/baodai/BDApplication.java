/*
 * Application entry point that sets up multidex, push, analytics and a process-wide count of
 * visible activities. attachBaseContext installs multidex before onCreate runs. onCreate records
 * the singleton, starts the push client, then configures and starts the analytics SDK with a
 * shared platform property. Last, it registers lifecycle callbacks that show a toast when the last
 * started activity stops. The WeChat API object is created on first request and reused after that.
 */
package com.miririx.baodai;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.blankj.utilcode.util.ToastUtils;
import com.miririx.commonlib.base.BaseApplication;
import com.igexin.sdk.PushManager;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BDApplication extends BaseApplication {
    private IWXAPI wxApi;

    /**
     * Set in onCreate and returned by getInstance; it stays null until the application has been
     * created.
     */
    private static BDApplication instance;
    
    /**
     * Number of activities that are started but not yet stopped. Only the lifecycle callbacks
     * change it, and they run on the main thread.
     */
    private int activeActivityCount = 0;

    /**
     * 初始化个推
     */
    private void initPush() {
        PushManager.getInstance().initialize(this.getApplicationContext());
    }
    
    /**
     * 注册Activity生命周期监听
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts B, so B's onStart raises the count to 2 before A's onStop
                // lowers it to 1, and no toast appears. Pressing Home then stops B, the count
                // reaches 0, and the toast shows.
                activeActivityCount--;
                // 没有处于前台的页面时，应用已进入后台（重建页面时除外）
                if (activeActivityCount == 0 && !activity.isChangingConfigurations()) {
                    ToastUtils.showLong("保险明星 APP 进入后台运行");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext so the secondary dex files are loaded before
        // onCreate needs any class in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // 初始化个推
        initPush();
        
        // 初始化神策
        String url = getSensorsUrl();
        SAConfigOptions options = new SAConfigOptions(url);
        options.setAutoTrackEventType(15)
                .enableTrackAppCrash();
        // 初始化 AutoTrack
        SensorsDataAPI.startWithConfigOptions(this, options);
        
        // 添加公共事件属性
        try {
            JSONObject properties = new JSONObject();
            properties.put("platform_type", "Android");
            // Super properties are attached to every event tracked after this point.
            SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        registerLifecycleCallbacks();
    }

    public static BDApplication getInstance() {
        return instance;
    }

    public IWXAPI getWxApi() {
        // Created and registered once, on the first call; later calls return the same object.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }
    
    /**
     * 获取神策地址
     */
    private String getSensorsUrl() {
        //正式地址数据采集地址
        return "https://datasink.example/sa?project=production&token=YOUR_SENSORS_TOKEN";
    }
}
