package com.belbetra.studydemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

/**
 * Flags and settings shared by the service, the manager and the download threads. The game sets
 * _isLimitSpeed, _strCdnUrl and _strSaveRootPath before it starts a download.
 */
public class Tools {
	public static volatile boolean _isCancelLoad = false; //是否取消下载
	public static volatile boolean _isLimitSpeed = false; //是否限速
	public static volatile boolean _isAllowSendBrokenNetWorkError = true; //是否允许发送断网错误
	public static volatile String _strCdnUrl = ""; //CDN根地址
	public static volatile String _strSaveRootPath = ""; //本地保存根目录

	public static void SendMessage(Handler handler, EmNotifyMsg emNotifyMsg, Object obj) {
		Message msg = handler.obtainMessage();
		msg.what = emNotifyMsg.ordinal();
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	//创建文件所在的目录
	public static void CreateDir(String fileFullName) {
		File parent = new File(fileFullName).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	//没有已连接的网络时暂停下载
	public static boolean isPause(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

	public static class DownloadFinishedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DOWN_LOAD", "收到广播:" + intent.getAction() + " " + intent.getExtras());
		}
	}
}
