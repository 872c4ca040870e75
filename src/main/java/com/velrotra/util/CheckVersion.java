/*
 * Checks the server for a newer app version and shows UpdateDialog when there is one. update()
 * fetches the version JSON on a new thread and passes it to handler. The handler parses it, stores
 * the H5 version, and compares the app version with the local one. The TAG_ISSHOW_UPDATE
 * preference keeps the dialog from reappearing until a dialog button clears it. handler is created
 * with the instance, so the object must be built on a Looper thread for the dialog to show.
 */
package com.velrotra.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrotra.App;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.update.UpdateDialog;
import com.velrotra.update.UpdateInfo;
import com.velrotra.update.UpdateInfoManage;

public class CheckVersion {

	private Context mContext;
	private SharedPreferencesUtil spf;

	public CheckVersion(Context con) {
		this.mContext = con;
		spf = new SharedPreferencesUtil(mContext);
	}

	public void update() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed request yields null, which the handler ignores.
				String datas = updateVersion();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("value", datas);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bund = msg.getData();
			String data = bund.getString("value");
			if(data!=null){
				Log.e("版本信息：", data);
				compareVersionCode(data);
			}
		}
	};

	public String updateVersion() {
		final String url = Urls.BaseApiUrl + "appVersion/search/1";
		String versionInfo = null;
		try {
			versionInfo = HttpUtils.getHttpRequestJson2(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionInfo;
	}

	private void compareVersionCode(final String versionInfo) {
		
		UpdateInfo uinfo = UpdateInfoManage.parserUpdateInfo(versionInfo);
		if (uinfo == null) {
			return;
		}
		// The H5 version is saved before the app versions are compared, so it is stored even when
		// no update is offered.
		spf.putString("H5_VERSION", uinfo.getHtmlVersionNum());
		
		Log.e("服务器版本：",spf.getBoolean("TAG_ISSHOW_UPDATE", false)
				+ uinfo.getAppVersionNum()+"----当前App版本："
				+ App.getLocalVersionCode(mContext));

		if (uinfo!=null) {
			try {
				// A non-numeric version throws NumberFormatException, which the empty catch
				// absorbs, and no dialog is shown. Example: server "12" against local 11 shows the
				// dialog.
				if ((Integer.valueOf(uinfo.getAppVersionNum())) > App
						.getLocalVersionCode(mContext)) {
					UpdateDialog ud = new UpdateDialog(mContext,
							Integer.valueOf(uinfo.getAppVersionNum()),
							uinfo.getAppUrl(), uinfo.getAppDescription(),uinfo.getIsUpdate());
					// The flag stays true after showing; only the normal-mode buttons reset it.
					if (!spf.getBoolean("TAG_ISSHOW_UPDATE", false)) {
						ud.show();
						spf.putBoolean("TAG_ISSHOW_UPDATE", true);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
