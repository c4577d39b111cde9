/*
 * Builds and sends report requests for SDK events received on the bus. create stores the Activity
 * from CreateEvent. The report, initFail, loginSuccess and loginFail handlers then fill a string
 * map with device, app and network fields, and doReport signs the map and posts it to the URL from
 * DataHelper's submit config. The Activity has to be set before any handler that reads the network
 * type runs, and the submit config supplies both the on/off switch and the target URL. Responses
 * are only logged.
 */
package com.fenmetix.supersdk.plugin;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.bus.Subscribe;
import com.fenmetix.libsupersdk.event.CreateEvent;
import com.fenmetix.libsupersdk.event.InitFailEvent;
import com.fenmetix.libsupersdk.event.LoginFailEvent;
import com.fenmetix.libsupersdk.event.LoginSuccessEvent;
import com.fenmetix.libsupersdk.event.PluginEvent;
import com.fenmetix.libsupersdk.manager.DataManager;
import com.fenmetix.libsupersdk.manager.HttpManager;
import com.fenmetix.libsupersdk.manager.i.IHttpListener;
import com.fenmetix.libsupersdk.util.DataHelper;
import com.fenmetix.libsupersdk.util.EncryptUtil;
import com.fenmetix.libsupersdk.util.LogUtil;
import com.fenmetix.supersdk.config.ReportKeys;
import com.fenmetix.supersdk.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report数据上报插件
 */

public class AndReport {
    private Activity mActivity;
    /**
     * Report上报错误日志的type类型
     */
    private static final String ERROR_REPORT_TYPE = "ErrorReportNetworkError";
    /**
     * Report上报游戏业务数据的type类型
     */
    private static final String STATISTICS_REPORT_TYPE = "StatisticsReportGameReport";

    /**
     * Report上报SDK业务数据的type类型
     */
    private static final String OPENSDK_REPORT_TYPE = "OpenSDKReport";

    public AndReport() {
        // Registers for bus events only when constructed on the main thread; built on another
        // thread, this constructor registers none of the @Subscribe handlers.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BusProvider.getInstance().register(this);
        }
    }

    @Subscribe
    public void create(CreateEvent event) {
        // Kept for the NetworkUtil and HttpManager calls; every handler that builds a report reads
        // it, so this event has to arrive first.
        mActivity = (Activity) event.getContext();
    }

    @Subscribe
    public void report(PluginEvent pluginEvent) {
        String type = pluginEvent.getType();
        Map<String, String> configMap = DataHelper.instance().getSubmitConfig();

        // A missing config skips the switch check, but doReport then stops before sending, so
        // nothing goes out either way; with a config present, anything other than "true" in
        // report_switch stops here.
        if (configMap != null){
            String reportSwitch = configMap.get(ReportKeys.REPORT_SWITCH);
            if (!Boolean.parseBoolean(reportSwitch)) {
                LogUtil.d("report上报数据开关关闭");
                return;
            }
        }

        // Events of the error type are dropped, and types matching none of the three constants are
        // ignored as well.
        if (ERROR_REPORT_TYPE.equals(type)) {
            // 错误日志不上报
        } else if (STATISTICS_REPORT_TYPE.equals(type)) {
            // The event's own params map is filled in place, and the common fields overwrite any
            // same-named keys the caller supplied.
            Map<String, String> data = pluginEvent.getParams();
            setReportParams(data);
            doReport(data);
        } else if (OPENSDK_REPORT_TYPE.equals(type)) {
            // Puts the same fields as setReportParams, except that the app version code goes under
            // app_inner_version instead of the version name under game_version.
            Map<String, String> data = pluginEvent.getParams();

            data.put(ReportKeys.DEVICE_TYPE, Build.MODEL);
            data.put(ReportKeys.OS, "Android");
            data.put(ReportKeys.OS_VERSION, DataManager.getInstance().getOsVersion());

            data.put(ReportKeys.CHANNEL_ID, DataManager.getInstance().getAppChannelId());
            data.put(ReportKeys.APP_ID, DataManager.getInstance().getAppId());
            data.put(ReportKeys.DEVICE_ID, DataManager.getInstance().getDeviceId());
            // Prefers a stored reyun_deviceid; when it is null or empty, the id from DataManager
            // is used.
            String ryDeviceId = DataHelper.instance().getDataByKey("reyun_deviceid");
            if (TextUtils.isEmpty(ryDeviceId)) {
                data.put("ry_device_id", DataManager.getInstance().getRyDeviceId());
            } else {
                data.put("ry_device_id", ryDeviceId);
            }
            data.put(ReportKeys.APP_INNER_VERSION, DataManager.getInstance().getAppVersionCode());
            data.put(ReportKeys.NETWORK_INFO, NetworkUtil.getNetworkType(mActivity.getApplicationContext()));
            data.put(ReportKeys.TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            doReport(data);
        }
    }

    /**
     * 初始化失败
     *
     * @param initFailEvent
     */
    @Subscribe
    public void initFail(InitFailEvent initFailEvent) {
        Map<String, String> data = new HashMap<>();
        setReportParams(data);
        data.put("ext", ReportKeys.GAME_SDK_INIT_FAIL);
        doReport(data);
    }

    /**
     * 登陆成功
     *
     * @param loginSuccessEvent
     */
    @Subscribe
    public void loginSuccess(LoginSuccessEvent loginSuccessEvent) {
        Map<String, String> data = new HashMap<>();
        setReportParams(data);
        // The UID comes from DataManager, not from the event's own supersdk UID.
        data.put(ReportKeys.SUPERSDK_UID, DataManager.getInstance().getCurUID());
        data.put("ext", ReportKeys.GAME_SDK_LOGIN_SUCCESS);
        doReport(data);
    }

    /**
     * 登录失败
     *
     * @param loginFailEvent
     */
    @Subscribe
    public void loginFail(LoginFailEvent loginFailEvent) {
        Map<String, String> data = new HashMap<>();
        setReportParams(data);
        data.put("ext", ReportKeys.GAME_SDK_LOGIN_FAIL);
        doReport(data);
    }

    /**
     * 设置上报参数
     *
     * @param data
     */
    private void setReportParams(Map<String, String> data) {
        // Keys put here replace any existing entries in data; every report type except
        // OpenSDKReport goes through this method.
        data.put(ReportKeys.DEVICE_TYPE, Build.MODEL);
        data.put(ReportKeys.OS, "Android");
        data.put(ReportKeys.OS_VERSION, DataManager.getInstance().getOsVersion());

        data.put(ReportKeys.APP_ID, DataManager.getInstance().getAppId());
        data.put(ReportKeys.DEVICE_ID, DataManager.getInstance().getDeviceId());
        String ryDeviceId = DataHelper.instance().getDataByKey("reyun_deviceid");
        if (TextUtils.isEmpty(ryDeviceId)) {
            data.put("ry_device_id", DataManager.getInstance().getRyDeviceId());
        } else {
            data.put("ry_device_id", ryDeviceId);
        }
        data.put(ReportKeys.NETWORK_INFO, NetworkUtil.getNetworkType(mActivity.getApplicationContext()));
        data.put(ReportKeys.TIME_STAMP, String.valueOf(System.currentTimeMillis()));

        data.put(ReportKeys.CHANNEL_ID, DataManager.getInstance().getAppChannelId());
        data.put(ReportKeys.GAME_VERSION, DataManager.getInstance().getAppVersionName());
    }

    /**
     * report上报游戏业务数据
     *
     * @param data 上报数据
     */
    private void doReport(Map<String, String> data) {
        // The sign covers every entry present at this point, since sign itself is added
        // afterwards; the map is signed even when the config check below then stops the send.
        String sign = EncryptUtil.generateSign(data, "REPLACE_WITH_REPORT_SIGN_KEY");
        // sign
        data.put(ReportKeys.SIGN, sign);
        Map<String, String> configMap = DataHelper.instance().getSubmitConfig();
        if (configMap == null) {
            LogUtil.d("report：querySwitch未获取到开关或url");
            return;
        }
        String urlStr = configMap.get(ReportKeys.REPORT_URL);
        HttpManager.doSubmitRequest(mActivity, urlStr, data, null, new IHttpListener() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    LogUtil.d("Report Response Body: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // getString throws JSONException when status is missing, so that case ends
                        // in the parse-error log; only the exact text "ok" counts as success.
                        String status = json.getString("status");
                        if (!TextUtils.isEmpty(status) && "ok".equals(status)) {
                            LogUtil.d("Report上报数据成功！");
                        } else {
                            LogUtil.d("Report上报数据失败！");
                        }
                    } catch (JSONException e) {
                        LogUtil.d("Report上报数据失败——>Json Decode Error！");
                    }
                } else {
                    LogUtil.d("Report上报数据失败——>response is null!");
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled request is only logged, and no retry is made.
                LogUtil.d("Report上报数据失败!");
            }
        });
    }
}
