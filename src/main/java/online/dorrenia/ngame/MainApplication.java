/*
 * Process-wide setup. It stores the application instance for static access, initialises ResManager
 * and Umeng analytics with automatic page collection, sets a fixed channel name, and registers the
 * WeChat API instance that getWxApi hands out.
 */
package online.dorrenia.ngame;

import android.support.multidex.MultiDexApplication;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import online.dorrenia.libs.jslayer.AppInfoUtils;
import online.dorrenia.ngame.utils.ResManager;

public class MainApplication extends MultiDexApplication {
    private static MainApplication appCtx;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getAppCtx works for the setup calls that follow and for later static
        // callers.
        appCtx=this;
        ResManager.init(this);
        UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        AppInfoUtils.setChannel("taptap");
        registToWX();
    }
    public static MainApplication getAppCtx(){
        return appCtx;
    }
    private static IWXAPI mWxApi;

    private void registToWX() {
        //APP_ID 替换为你的应用从官方网站申请到的合法appId
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        mWxApi.registerApp("YOUR_WX_APP_ID");
    }
    public static IWXAPI getWxApi() {
        return mWxApi;
    }
}
