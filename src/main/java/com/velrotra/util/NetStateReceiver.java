/*
 * Reacts to connectivity broadcasts: with only the gprs network connected it posts "NETWORK_MSG"
 * on the default EventBus, with neither connected it shows a toast, and otherwise it submits
 * stored offline study time through SubmitUnlineStudyTime.
 */
package com.velrotra.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

//监听网络广播
public class NetStateReceiver extends BroadcastReceiver{
	
	private boolean isShow = false;
	private SharedPreferencesUtil spf;

	private SubmitUnlineStudyTime sust;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("检测网络","------"+isShow);
		// Both helpers are rebuilt on every broadcast from the receiving context rather than kept
		// from earlier ones.
		spf=new SharedPreferencesUtil(context);
		sust = new SubmitUnlineStudyTime(context);
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprs = manager.getNetworkInfo(0);
		NetworkInfo wifi = manager.getNetworkInfo(1);
		System.out.println((gprs != null && gprs.isConnected())+" ---" +wifi.isConnected()  );

		boolean isGprs = gprs != null && gprs.isConnected();
		boolean isWife = wifi.isConnected();

		// The final else covers every case where wifi is connected, whether or not gprs is
		// connected too.
		if (isGprs && !isWife) {
			//3g网络
			EventBus.getDefault().post("NETWORK_MSG");
		} else if (!isGprs && !isWife) {
			//周围没有网络
			Toast.makeText(context, "网络连接不给力，请检查网络！", Toast.LENGTH_SHORT).show();
		}else{
			//wifi网络，提交离线学习时长
			isShow = false;
			sust.submitUnLineTime(context);
		}

	}
	 
}
