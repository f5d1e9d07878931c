/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand the intent to the shared API from
 * MainApplication, which calls onResp. onResp fills a map with type "wx" and an "rs" result, and
 * posts it on RxBus under LOGIN_CALLBACK, except after a successful non-login response. It then
 * records a wx_login_rs analytics event.
 */
package online.dorrenia.ngame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hwangjr.rxbus.RxBus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import online.dorrenia.ngame.BusEvent;
import online.dorrenia.ngame.MainApplication;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static String TAG = "MicroMsg.WXEntryActivity";

	private static final int RETURN_MSG_TYPE_LOGIN = 1; // 登录
	private static final int RETURN_MSG_TYPE_SHARE = 2; // 分享

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getWxApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer callback rather than the one that first
		// launched the activity.
		setIntent(intent);
		MainApplication.getWxApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "错误码 : " + resp.errCode);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "wx");
		// Every branch records the analytics event and calls finish, so the activity never stays
		// open after a response.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			map.put("rs", "OK");
			switch (resp.getType()) {
			case RETURN_MSG_TYPE_LOGIN:
				// A login-type response is cast to SendAuth.Resp to read the code, which listeners
				// receive in the map.
				String code = ((SendAuth.Resp) resp).code;
				Log.d(TAG, "code = " + code);
				map.put("code", code);
				RxBus.get().post(BusEvent.LOGIN_CALLBACK, map);
				MobclickAgent.onEvent(this, "wx_login_rs", map.get("rs"));
				finish();
				break;
			case RETURN_MSG_TYPE_SHARE:
				Log.d(TAG, "微信分享成功");
				MobclickAgent.onEvent(this, "wx_login_rs", map.get("rs"));
				finish();
				break;
			default:
				MobclickAgent.onEvent(this, "wx_login_rs", map.get("rs"));
				finish();
				break;
			}
			break;
		// With no break here, ERR_AUTH_DENIED runs the cancel branch too and posts
		// rs=ERR_AUTH_DENIED. ERR_USER_CANCEL starts below with no rs set.
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			map.put("rs", "ERR_AUTH_DENIED");
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (RETURN_MSG_TYPE_SHARE == resp.getType()) {
				Log.d(TAG, "分享失败");
			} else {
				Log.d(TAG, "登录失败");
			}
			// Denied falls through to here and keeps its own ERR_AUTH_DENIED.
			if (!map.containsKey("rs")) {
				map.put("rs", "ERR_USER_CANCEL");
			}
			RxBus.get().post(BusEvent.LOGIN_CALLBACK, map);
			MobclickAgent.onEvent(this, "wx_login_rs", map.get("rs"));
			finish();
			break;
		default:
			// Any other code is reported with its number attached; for example, errCode -5 gives
			// "UNKNOW_ERROR -5".
			map.put("rs", "UNKNOW_ERROR " + resp.errCode);
			RxBus.get().post(BusEvent.LOGIN_CALLBACK, map);
			MobclickAgent.onEvent(this, "wx_login_rs", map.get("rs"));
			finish();
			break;
		}
	}

}
