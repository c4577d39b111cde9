/*
 * Runs a bound foreground service that drives a download manager and mirrors its progress in one
 * ongoing notification. A client binds, gets this instance from BinderInner, and must call
 * SetContent before any download call, because SetContent creates the manager, the notification
 * builder and the foreground notification; the size and progress getters return zero until then.
 * Download messages reach _handler, the same handler given to the manager, and are dispatched by
 * EmNotifyMsg to methods that feed sizes and results into the manager and repaint the progress
 * bar. CancelLoad sets the shared Tools cancel flag, leaves the foreground, unbinds and stops the
 * service.
 */
package com.belbetra.studydemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class DownloadTest extends Service {

    /**
     * Created in SetContent; the public getters below return 0 while it is still null.
     */
    private BackGroundDownLoadManager _BackGroundDownLoadManager;
    private BroadcastReceiver _receiver;
    /**
     * The context, intent and connection handed in by the binding client; CancelLoad uses them to
     * unbind from and stop this service.
     */
    private Context _context;
    private Intent _intent;
    private ServiceConnection _conn;
    //发起通知
    private NotificationManager notifyManager;
    /**
     * One builder shared by the handler methods, CancelLoad and RepaintUIProgress;
     * RepaintUIProgress rebuilds notification id 1 from it, so title and flags set elsewhere show
     * up on the next repaint.
     */
    private Notification.Builder statusBar;
    /**
     * Bound to the main looper, so every dispatch below and every builder change runs on the UI
     * thread.
     */
    private Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is read as an EmNotifyMsg ordinal, so senders must pass the enum's ordinal
            // rather than any other int.
            EmNotifyMsg msgID = EmNotifyMsg.values()[msg.what];
            switch (msgID) {
                case CULL_SIZE_BREAKPOINT: //-- 扣减断点大小
                    CullingSizeBreakpoint(msg);
                    break;
                case DOWNLOADING: //-- 下载文件中...
                    RefreshDownLoadSize(msg);
                    break;
                case SUCCEED: //-- 成功
                    DownLoadFileSucceed(msg);
                    break;
                // The four failure kinds share one method, which receives the kind so the manager
                // can tell them apart.
                case NETWORK_BROKEN: //-- 网络本身原因导致的文件下载错误
                case NETWORK_ERROR: // 网络本身的原因出错
                case FILE_ERROR: // -- 执行网络请求成功，但下载或校验等方面出错
                case OTHER: // 其他原因错误
                    DownLoadFileFailed(msg, msgID);
                    break;
                case ALL_COMPLETED: // -- 全部下载完成
                    DownLoadAllCompleted(msg);
                    break;
                case NONE: // -- 不会用到的发送
                    break;
                default:
                    Log.e("DOWN_LOAD", "不识别的枚举int值:" + msg.what);
            }
        }
    };


    /**
     * Time of the last repaint; it starts at object creation, so the first unforced repaint waits
     * about a second from then.
     */
    private long beginMillisecond = System.currentTimeMillis();


    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, matching the service's
        // lifetime.
        registerReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned binder's getService gives the client this same instance, so it can call the
        // public methods directly.
        return new BinderInner();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the exception is only
        // logged so teardown continues.
        try {
            unregisterReceiver(this._receiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

    }

    public void SetContent(Context context, Intent intent, ServiceConnection conn) {
        this._context = context;
        this._intent = intent;
        this._conn = conn;
        //修改语言
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        Locale locale = Locale.getDefault();
        Log.i("SETTING", "语言环境:" + Locale.getDefault().getLanguage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            context.createConfigurationContext(config);
            res.updateConfiguration(config, null);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, null);
        }
        // The manager gets _handler, which is how its results come back to the methods below.
        _BackGroundDownLoadManager = new BackGroundDownLoadManager(context, _handler);

        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; channel "default" is made silent and
        // without vibration but with lights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name;
            String id = "default";
            name = getResources().getString(R.string.channelName);

            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(false);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);
            notifyManager.createNotificationChannel(mChannel);
            statusBar = new Notification.Builder(context, id);

        } else {
            statusBar = new Notification.Builder(context);
            //通知栏设置不震动
            statusBar.setVibrate(null);
            statusBar.setSound(null);
        }
        // Tapping the notification sends a broadcast to ClickReceiver with request code 1 and an
        // immutable PendingIntent.
        Intent intentReceiver = new Intent(Intent.ACTION_MAIN);
        intentReceiver.setClass(_context, ClickReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 1, intentReceiver, PendingIntent.FLAG_IMMUTABLE);
        //设置通知栏参数
        statusBar.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.icon))//设置大图标
                .setTicker(this.getResources().getString(R.string.ticker_name))//状态栏的提示
                .setSmallIcon(R.drawable.icon)//设置小图标
                .setContentTitle(this.getResources().getString(R.string.content_title))//标题
                .setContentText(this.getResources().getString(R.string.content_text))
                .setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)//内容
                .setLights(Color.GREEN, 1000, 1000)//设置状态指示灯颜色
                .setPriority(Notification.PRIORITY_MAX);
        // Uses id 1, the same id RepaintUIProgress posts under, so progress updates replace this
        // notification.
        startForeground(1, statusBar.build());
    }

    /**
     * Both flags are static and read by the worker threads, so clearing the cancel flag here
     * undoes an earlier CancelLoad before the list is handed on.
     */
    public void BeginDownloadFileList(String strDownLoadFileList, long iTotalSize) {
        Tools._isCancelLoad = false;
        Tools._isAllowSendBrokenNetWorkError = true;
        this._BackGroundDownLoadManager.BeginDownloadFileList(strDownLoadFileList, iTotalSize);


    }

    public void AddDownloadTask(String strFileName, boolean bAddFirst) {
        this._BackGroundDownLoadManager
                .AddDownloadTask(strFileName, bAddFirst);
    }

    public void AddDownloadTasks(String strFilesName, boolean bAddFirst) {
        this._BackGroundDownLoadManager
                .AddDownloadTasks(strFilesName, bAddFirst);
    }

    public void CancelLoad() {
        // The flag makes cancelling run once; it stays set until BeginDownloadFileList clears it.
        if (!Tools._isCancelLoad) {
            Tools._isCancelLoad = true;
            // Passing true removes the foreground notification as well.
            stopForeground(true);//主动隐藏notification
            if (null != _context && null != _conn) {
                _context.unbindService(_conn);
            }
            if (null != _context && null != _intent) {
                _context.stopService(_intent);
            }
            if (null != _BackGroundDownLoadManager) {
                this._BackGroundDownLoadManager.CancelLoad();
            }
            //修改通知状态
            if (null != statusBar && null != _BackGroundDownLoadManager) {
                statusBar.setAutoCancel(true).setOngoing(false);
                if (this._BackGroundDownLoadManager.getUnDownLoadCount() > 0) {
                    statusBar.setContentTitle(getResources().getString(R.string.content_title_fail));
                } else {
                    statusBar.setContentTitle(getResources().getString(R.string.content_title_succeed));
                }
            }
        }

    }


    /**
     * GetLoadedSize : 获得已经下载的文件总大小
     *
     * @return 已经下载的文件总大小,单位是byte.
     * @category GetLoadedSize
     */
    public long GetLoadedSize() {
        if (null == this._BackGroundDownLoadManager) {
            return 0;
        }
        return this._BackGroundDownLoadManager.GetLoadedSize();
    }

    /**
     * GetLoadingSize : 获得正在下载文件的已经下载的大小
     *
     * @return - 获取当前正在下载文件的已经下载的大小, 单位是byte.
     * @category GetLoadingSize
     */
    public long GetLoadingSize() {
        if (null == this._BackGroundDownLoadManager) {
            return 0;
        }
        return this._BackGroundDownLoadManager.GetLoadingSize();
    }

    /**
     * GetLoadingSpeed : 获得当前正在下载文件之下载速度
     *
     * @return 当前正在下载文件之下载速度, 单位byte/S.
     * @category GetLoadingSpeed
     */
    public long GetLoadingSpeed() {
        if (null == this._BackGroundDownLoadManager) {
            return 0;
        }
        return this._BackGroundDownLoadManager.GetLoadingSpeed();
    }

    /**
     * GetTotalLoadedProgress : 获取总下载进度百分比
     *
     * @return 总下载进度百分比,范围:0~100.
     * @category GetTotalLoadedProgress
     */
    public float GetTotalLoadedProgress() {
        if (null == this._BackGroundDownLoadManager) {
            return 0.0f;
        }
        return _BackGroundDownLoadManager.GetTotalLoadedProgress();
    }

    /**
     * registerReceiver : 注册广播消息
     *
     * @category registerReceiver
     */
    private void registerReceiver() {
        // Listens for the broadcast action "com.belbetra.studydemo".
        _receiver = new Tools.DownloadFinishedReceiver();
        String action = "com.belbetra.studydemo";
        // Passing _handler makes onReceive run on the main looper, the same thread as the download
        // messages.
        registerReceiver(_receiver, new IntentFilter(action), null, _handler);
    }

    public class BinderInner extends Binder {
        public DownloadTest getService() {
            return DownloadTest.this;
        }
    }

    /**
     * CullingSizeBreakpoint : 扣减断点大小
     *
     * @category CullingSizeBreakpoint
     */
    public void CullingSizeBreakpoint(Message msg) {
        // msg.obj is the Long byte count already in a resumed suffix file; it is added like any
        // downloaded chunk, so for a file with 4000 of 10000 bytes on disk, progress counts those
        // 4000 before any network read.
        if (null != statusBar) {
            statusBar.setAutoCancel(false).setOngoing(true);
        }
        this._BackGroundDownLoadManager.AddDownLoadSize((Long) msg.obj);
    }

    /**
     * msg.obj is the Long length of one read, at most 65536 bytes; the title is reset to the
     * normal one because CancelLoad or a completion may have changed it.
     */
    private void RefreshDownLoadSize(Message msg) {
        if (null != statusBar) {
            statusBar.setContentTitle(getResources().getString(R.string.content_title));
            statusBar.setAutoCancel(false).setOngoing(true);
        }
        //  更新下载进度
        this._BackGroundDownLoadManager.AddDownLoadSize((Long) msg.obj);
        //更新进度条
        this.RepaintUIProgress(false); //此处禁用强制刷新
    }

    /**
     * msg.obj is the finished DownLoadFileInfo; the repaint is forced so each completed file shows
     * at once.
     */
    private void DownLoadFileSucceed(Message msg) {
        DownLoadFileInfo file = (DownLoadFileInfo) msg.obj;
        this._BackGroundDownLoadManager.SetLoadOverAction(file);
        this.RepaintUIProgress(true);
    }

    private void DownLoadFileFailed(Message msg, EmNotifyMsg msgID) {
        DownLoadFileInfo file = (DownLoadFileInfo) msg.obj;
        this._BackGroundDownLoadManager.SetLoadErrorAction(file, msgID);
        this.RepaintUIProgress(true);
    }

    /**
     * The success title and dismissable flags are set before the forced repaint so the final
     * notification carries them.
     */
    private void DownLoadAllCompleted(Message msg) {
        if (null != statusBar) {
            statusBar.setContentTitle(getResources().getString(R.string.content_title_succeed));
            statusBar.setAutoCancel(true).setOngoing(false);
        }
        this.RepaintUIProgress(true);

        this._BackGroundDownLoadManager.SetLoadAllCompleted();
    }

    /**
     * Throttles repaints: with the last one at 10000 ms, a chunk at 10400 is skipped and one at
     * 11050 repaints and moves the mark to 11050; forced repaints also move it. Nothing is posted
     * after a cancel, so the notification removed by CancelLoad is not posted again.
     */
    private void RepaintUIProgress(boolean bIsForceRepaint) {
        if (Tools._isCancelLoad) {
            return;
        }
        long nowMillisecond = System.currentTimeMillis();
        if (nowMillisecond - beginMillisecond >= 1000 || bIsForceRepaint) {
            beginMillisecond = nowMillisecond;
        } else {
            //不满1秒禁止刷新界面
            return;
        }
        // The 0 to 100 float is rounded, e.g. 42.6 becomes 43, shown both as the bar and as the
        // text "43%".
        int progress = Math.round(this._BackGroundDownLoadManager.GetTotalLoadedProgress());
        statusBar.setProgress(100, progress, false);
        statusBar.setContentText(progress + "%");
        notifyManager.notify(1, statusBar.build());
    }
}
