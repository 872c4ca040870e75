/*
 * Receives WeChat payment results. The activity builds the WXAPI from the stored appid, passes
 * each incoming intent to handleIntent, and onResp records the outcome in preferences before the
 * activity closes.
 */
package com.velrotra.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velrotra.util.SharedPreferencesUtil;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api;

    private SharedPreferencesUtil spf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, (new SharedPreferencesUtil(this)).getString("appid", ""), false);
		
		// 创建SharedPreferencesUtil对象
		spf = new SharedPreferencesUtil(WXPayEntryActivity.this);

		// spf is set before handleIntent because handleIntent delivers the response to onResp,
		// which writes through spf.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent keeps getIntent current when the activity is reused.
        setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Codes 0, -4 and -2 all set is_from_wx and finish the activity; only 0 sets wx_success to
		// true. Any other code writes nothing and leaves the activity open.
		switch (resp.errCode) {
            case 0:
                // 使用SharedPreference保存用户是否支付成功的状态  
                spf.putBoolean("wx_success", true);
                spf.putBoolean("is_from_wx", true);
                finish();
                break;
            case -4:
                // 使用SharedPreference保存用户是否支付成功的状态  
                spf.putBoolean("is_from_wx", true);
                spf.putBoolean("wx_success", false);
                finish();
                break;
            case -2:
                // 使用SharedPreference保存用户是否支付成功的状态
                spf.putBoolean("is_from_wx", true);
                spf.putBoolean("wx_success", false);
                finish();
                break;
        }

	}
}
