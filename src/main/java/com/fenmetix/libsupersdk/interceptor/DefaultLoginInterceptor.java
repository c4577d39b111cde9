/*
 * Handles the result of a login verification. On success it reports a login or an account switch
 * through UserSDKCallback, stores the user, passes it to the user SDK, starts the anti-addiction
 * heartbeat when enabled, shows any notice, and posts a LoginSuccessEvent on the bus. On failure
 * it may show a dialog chosen by error number, then reports a failed login or a failed switch. The
 * success path compares against DataManager's stored login before overwriting it, so that order
 * must be kept, and intercept returns true on both paths.
 */
package com.fenmetix.libsupersdk.interceptor;

import android.app.Dialog;
import android.text.TextUtils;

import com.fenmetix.libsupersdk.asdk.UserSDKCallback;
import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.constants.ErrorAction;
import com.fenmetix.libsupersdk.event.LoginSuccessEvent;
import com.fenmetix.libsupersdk.event.RealNameAlertEvent;
import com.fenmetix.libsupersdk.isdk.IDialogClick;
import com.fenmetix.libsupersdk.manager.AntiAddictionManager;
import com.fenmetix.libsupersdk.manager.DataManager;
import com.fenmetix.libsupersdk.model.AResData;
import com.fenmetix.libsupersdk.model.AppUserInfo;
import com.fenmetix.libsupersdk.model.UserInfo;
import com.fenmetix.libsupersdk.sdk.SDKContainer;
import com.fenmetix.libsupersdk.util.DialogUtil;
import com.fenmetix.libsupersdk.util.LogUtil;

public class DefaultLoginInterceptor implements Interceptor<AResData> {
    @Override
    public boolean intercept(AResData resData) {
        UserInfo userInfo = new UserInfo(resData);
        AppUserInfo appUserInfo = new AppUserInfo(userInfo);

        if (userInfo.isOk()) {
            // 判断是切换账号还是登录
            if (DataManager.getInstance().isLogin() && !DataManager.getInstance().getCurUID().equals(userInfo.getSuperSDKUid())) {
                // Only reached when a user is already logged in under a different UID; a fresh
                // login, or a repeat login with the same UID, takes loginSuccess instead. The
                // check sees the previous login because setUserInfo runs only after these
                // callbacks.
                UserSDKCallback.getInstance().accountSwitchSuccess(appUserInfo);
            } else {
                UserSDKCallback.getInstance().loginSuccess(appUserInfo);
            }

            // 保存登录信息
            DataManager.getInstance().setUserInfo(userInfo);

            // 同步登录信息到用户SDK
            if (SDKContainer.instance().getUserSDK() != null) {
                SDKContainer.instance().getUserSDK().setUserInfo(userInfo);
            }
            // 防沉迷心跳
            boolean antiAddictionSwitch = Boolean.parseBoolean(userInfo.getData("anti_addiction_switch"));
            // parseBoolean yields true only for the text "true" in any case, so a missing or other
            // value leaves the heartbeat off.
            if (antiAddictionSwitch) {
                String intervalStr = userInfo.getData("anti_addiction_interval");
                // A missing or empty interval falls back to "60000", which is parsed and passed to
                // startHeart as a long.
                if (TextUtils.isEmpty(intervalStr)) {
                    intervalStr = "60000";
                }
                AntiAddictionManager.getInstance().startHeart(Long.valueOf(intervalStr));
            }
            // 提示框
            showSuccessNoticeDialog(userInfo);
            DataManager.getInstance().setPi(userInfo.getExtra("pi"));

            LoginSuccessEvent loginSuccessEvent = new LoginSuccessEvent();
            loginSuccessEvent.setSupersdkUid(userInfo.getSuperSDKUid());
            // AndReport.loginSuccess subscribes to this event type and sends a
            // GAME_SDK_LOGIN_SUCCESS report.
            BusProvider.getInstance().post(loginSuccessEvent);
        } else {
            // A failure counts as a failed account switch when a user was already logged in, and
            // otherwise as a failed login.
            if (DataManager.getInstance().isLogin()) {
                // 切换账号验证失败
                // 提示对话框
                showAntiAddictionDialog(appUserInfo);
                // 更改登录状态
                DataManager.getInstance().setUserInfo(null);
                // Set after the dialog call, so showAntiAddictionDialog still sees the error
                // number AppUserInfo was built with; the callback then receives
                // SDK_LOGIN_VERIFY_FAILED instead.
                appUserInfo.setErrorNo(ErrorAction.SDK_LOGIN_VERIFY_FAILED.errorNo);
                UserSDKCallback.getInstance().accountSwitchFail(appUserInfo);
            } else {
                //登录验证失败
                // 提示对话框
                showAntiAddictionDialog(appUserInfo);
                appUserInfo.setErrorNo(ErrorAction.SDK_LOGIN_VERIFY_FAILED.errorNo);
                UserSDKCallback.getInstance().loginFail(appUserInfo);
            }
        }

        return true;
    }

    /**
     * 显示登录成功提示框
     */
    private void showSuccessNoticeDialog(UserInfo userInfo) {
        LogUtil.d("SuperSDK", "showSuccessNoticeDialog userInfo:" + userInfo.toJson());
        // Rechecks isOk even though intercept calls this only on success; the dialog also needs
        // the direct_notice key to be present in the extras.
        boolean showNoticeDialog = userInfo.isOk() && userInfo.getExtra().containsKey("direct_notice");
        LogUtil.d("SuperSDK", "showSuccessNoticeDialog:" + showNoticeDialog);
        if (showNoticeDialog) {
            // Null or empty shows nothing.
            String notice = userInfo.getExtra().get("direct_notice");
            LogUtil.d("SuperSDK", "showSuccessNoticeDialog direct_notice:" + notice);
            if (notice != null && !notice.isEmpty())
                DialogUtil.showCustomDialog(DataManager.getInstance().getActivity(), notice, new IDialogClick() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        // The button only closes the dialog and triggers nothing else.
                        dialog.dismiss();
                    }
                });
        }
    }


    /**
     * 显示防沉迷提示框
     *
     * @param appUserInfo 用户信息
     */
    private void showAntiAddictionDialog(AppUserInfo appUserInfo) {

        int errorNo = appUserInfo.getErrorNo();
        // Only error numbers 22001 and 2010 show a dialog, both with the error text; any other
        // number shows nothing.
        switch (errorNo) {
            case 22001:
                DialogUtil.showCustomDialog(DataManager.getInstance().getActivity(), appUserInfo.getError(), new IDialogClick() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                break;
            case 2010:
                DialogUtil.showCustomDialog(DataManager.getInstance().getActivity(), appUserInfo.getError(), new IDialogClick() {

                    @Override
                    public void onDialogClick(Dialog dialog) {
                        // Dismisses first, then posts a RealNameAlertEvent with action "exit" for
                        // bus subscribers to act on.
                        dialog.dismiss();
                        RealNameAlertEvent realNameAlertEvent = new RealNameAlertEvent();
                        realNameAlertEvent.setData("action", "exit");
                        BusProvider.getInstance().post(realNameAlertEvent);
                    }
                });
                break;
            default:
                break;
        }
    }
}
