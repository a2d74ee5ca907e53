/*
 * Receives WeChat callbacks: onCreate and onNewIntent both pass the intent to the shared WeChat
 * API, which calls back onReq or onResp on this handler. Every path ends in finish, so the
 * activity never stays open. Only login responses are forwarded, wrapped in WxAuthResponse and
 * posted on the default EventBus; share results are only logged.
 */
package com.miririx.baodai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miririx.baodai.BDApplication;
import com.miririx.baodai.model.WxAuthResponse;
import com.miririx.commonlib.util.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页：把微信返回的 Intent 交给微信 SDK，授权登录的结果通过 EventBus 发给 WebFragment
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWxIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest callback.
        setIntent(intent);
        handleWxIntent(intent);
    }

    private void handleWxIntent(Intent intent) {
        // handleIntent returns false for an intent it cannot handle, and in that case nothing else
        // would close the activity.
        if (!BDApplication.getInstance().getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.debug("WXEntryActivity", "微信回调 type=" + resp.getType() + " errCode=" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            EventBus.getDefault().post(new WxAuthResponse((SendAuth.Resp) resp));
        }
        finish();
    }
}
