/*
 * Shows a web captcha in a non-cancelable dialog when a captcha-type PluginEvent arrives on the
 * event bus, and reports the outcome through SuperSDKMessager. A CreateEvent must arrive first,
 * since it supplies the activity used to build both dialogs. The WebView client switches between a
 * spinning loading image, the page and a tap-to-retry failure view. The page answers through
 * JavaScript alerts carrying JSON; a second dialog shows the message, and its confirm button
 * reports success, reports failure and kills the app, or leaves the captcha open. A DestroyEvent
 * destroys the WebView.
 */
package com.fenmetix.supersdk.plugin

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.bus.Subscribe
import com.fenmetix.libsupersdk.event.CreateEvent
import com.fenmetix.libsupersdk.event.DestroyEvent
import com.fenmetix.libsupersdk.event.PluginEvent
import com.fenmetix.libsupersdk.manager.DataManager
import com.fenmetix.libsupersdk.util.AndroidUtil
import com.fenmetix.libsupersdk.util.DataHelper
import com.fenmetix.libsupersdk.util.JSONUtil
import com.fenmetix.libsupersdk.util.LogUtil
import com.fenmetix.supersdk.SuperSDKMessager
import com.fenmetix.supersdk.captchautil.CaptchaUtil
import org.json.JSONObject
import java.util.HashMap

/**
 * Description  安卓游戏验证码type类
 */

class AndCaptcha {

    /**
     * Target and callback names passed to SuperSDKMessager with every result; both are overwritten
     * by each captcha event.
     */
    internal var unityObj: String? = null
    internal var unityPluginCallback: String? = null
    /**
     * Set by onReceivedError when the main frame fails to load, and cleared at each page start.
     */
    private var isError = false
    /**
     * Rotation for the loading image, built once on the first page start and reused for every
     * reload.
     */
    private var animation: Animation? = null
    /**
     * The views below are replaced on every captcha event; webView becomes null after
     * destroyWebview, so the later ?. calls on it do nothing.
     */
    private var webView: WebView? = null
    private var ivLoading: ImageView? = null
    private var loadFail: LinearLayout? = null
    private var jsMsg: TextView? = null
    private var jsConfirm: TextView? = null
    /**
     * Must be set by a CreateEvent before any captcha event, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activity: Activity

    init {
        // Registers with the bus only when constructed on the main thread; an instance built on
        // another thread receives no events at all.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BusProvider.getInstance().register(this)
        }
    }

    @Subscribe
    fun create(event: CreateEvent) {
        activity = event.context as Activity
    }

    @Subscribe
    fun captcha(pluginEvent: PluginEvent) {
        // Plugin events of any other type are ignored.
        if (CAPTCHA_TYPE == pluginEvent.type) {
            unityObj = pluginEvent.getParams("UNITY_OBJ")
            unityPluginCallback = pluginEvent.getParams("UNITY_PLUGIN_CALLBACK")
            val customParams = DataHelper.instance().submitConfig
            // A missing config or key counts as "true"; toBoolean is true only for "true" in any
            // letter case, so a value such as "1" turns the captcha off and reports success with
            // id "0" at once.
            val isOpen = customParams?.get(CAPTCHA_SWITCH) ?: "true"
            if (!isOpen.toBoolean()) {
                val map = mutableMapOf("status" to VERIFY_SUCCESS, "id" to "0")
                SuperSDKMessager.sendMessage(3, unityObj, unityPluginCallback, JSONUtil.mapToJsonStr(map))
                return
            }
            // Falls back to the built-in page when no captcha URL is configured.
            val finalUrl = customParams?.get(CAPTCHA_URL) ?: "https://verify.game-vendor.example/captcha.html"

            val params = HashMap<String, String>()
            params["appId"] = DataManager.getInstance().appId
            params["channelId"] = DataManager.getInstance().appChannelId
            params["supersdkUid"] = DataManager.getInstance().curUID
            // Appends appId, channelId and supersdkUid as encoded query parameters; a HashMap
            // fixes no order among them.
            val url = CaptchaUtil.getWithParams(finalUrl, params)

            val point = Point()
            activity.windowManager.defaultDisplay.getRealSize(point)
            // Both dialogs are sized from the real screen height alone: with a height of 1080 the
            // captcha dialog is 1512x864 and the message dialog is half that, 756x432.
            val dialogWidth = point.y * 7 / 5
            val dialogHeight = point.y * 4 / 5
            val dialogLp = ViewGroup.LayoutParams(dialogWidth, dialogHeight)
            val jsWidth = point.y * 7 / 10
            val jsHeight = point.y * 4 / 10
            val jsLp = ViewGroup.LayoutParams(jsWidth, jsHeight)

            // The style, the layouts and the view ids are all looked up by name at run time.
            val style = AndroidUtil.getIdentifier(activity, "super_dialog_style", "style")
            val dialog = Dialog(activity, style)
            val captchaLayoutId = AndroidUtil.getLayoutIdentifier(activity, "captcha_dialog")
            val captchaView = View.inflate(activity, captchaLayoutId, null)
            webView = captchaView.findViewById<WebView>(AndroidUtil.getIdentifier(activity, "captcha_webview"))
            ivLoading = captchaView.findViewById<ImageView>(AndroidUtil.getIdentifier(activity, "loading_captcha"))
            loadFail = captchaView.findViewById<LinearLayout>(AndroidUtil.getIdentifier(activity, "load_captcha_fail"))
            dialog.setContentView(captchaView, dialogLp)
            // Neither dialog can be closed with back or an outside tap, so they close only through
            // the confirm paths below.
            dialog.setCancelable(false)

            val jsDialog = Dialog(activity, style)
            val jsLayoutId = AndroidUtil.getLayoutIdentifier(activity, "js_dialog")
            val jsView = View.inflate(activity, jsLayoutId, null)
            jsMsg = jsView.findViewById<TextView>(AndroidUtil.getIdentifier(activity, "js_message"))
            jsConfirm = jsView.findViewById<TextView>(AndroidUtil.getIdentifier(activity, "js_confirm"))
            jsDialog.setContentView(jsView, jsLp)
            jsDialog.setCancelable(false)

            // Retry hides the failure view and the page, shows the loading image and reloads;
            // onPageStarted then restarts the spinner.
            loadFail?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    loadFail?.visibility = View.INVISIBLE
                    webView?.visibility = View.INVISIBLE
                    ivLoading?.visibility = View.VISIBLE
                    webView?.reload()
                }
            })

            val webSettings = webView?.settings
            webSettings?.javaScriptEnabled = true
            // With no cache, each load and retry fetches the page afresh.
            webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
            webView?.isVerticalScrollBarEnabled = false
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtil.d("验证码onPageStarted")
                    ivLoading?.visibility = View.VISIBLE
                    if (animation == null) {
                        animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                        animation?.apply {
                            duration = 1000 //1s
                            repeatCount = Animation.INFINITE //永远循环
                            interpolator = LinearInterpolator() //匀速
                            repeatMode = Animation.RESTART
                        }
                    }
                    ivLoading?.startAnimation(animation)
                    // Clears the previous attempt's error, so a retry that succeeds shows the
                    // page.
                    isError = false
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    LogUtil.d("验证码onPageFinished")
                    // isError holds whatever onReceivedError set during this load: only a failed
                    // main page counts, not a failed subresource.
                    setLoadState(isError)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    LogUtil.d("验证码onReceivedError")
                    if (request.isForMainFrame) isError = true
                }
            }
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // The page reports results through alert(); the message must be a JSON object
                    // holding code, msg and id.
                    var code: String? = null
                    var msg: String? = null
                    var id: String? = null
                    var map: Map<String, String?> = HashMap()
                    try {
                        map = JSONUtil.getMapFromJSONObj(JSONObject(message))
                    } catch (e: Exception) {
                        LogUtil.d("webview message JsonException")
                    }

                    code = map["code"]
                    msg = map["msg"]
                    id = map["id"]
                    // A null msg leaves the message text empty.
                    jsMsg?.text = msg

                    jsDialog.show()
                    // The listener is replaced on each alert, so it acts only on the code of the
                    // latest alert.
                    jsConfirm?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            jsDialog.dismiss()
                            // Confirming lets the page's pending alert() call return.
                            result?.confirm()
                            // Any code other than those below closes only the message dialog and
                            // leaves the captcha open for another try.
                            when (code?.trim()) {
                                ("200") -> {
                                    destroyWebview()
                                    dialog.dismiss()
                                    val map = mutableMapOf("status" to VERIFY_SUCCESS, "id" to id)
                                    SuperSDKMessager.sendMessage(3, unityObj, unityPluginCallback, JSONUtil.mapToJsonStr(map))
                                }

                                ("203"), ("205") -> {
                                    destroyWebview()
                                    dialog.dismiss()
                                    val map = mutableMapOf("status" to VERIFY_FAIL, "id" to id)
                                    SuperSDKMessager.sendMessage(3, unityObj, unityPluginCallback, JSONUtil.mapToJsonStr(map))
                                    // Runs after the failure message is sent, finishing the
                                    // activity and ending the process.
                                    CaptchaUtil.killApp(activity)
                                }
                            }
                        }
                    })
                    // Returning true tells the WebView not to draw its own alert, so the custom
                    // dialog takes its place.
                    return true
                }
            }

            // The page starts loading before the dialog appears; the loading image is shown from
            // onPageStarted.
            webView?.loadUrl(url)
            dialog.show()
        }
    }

    /**
     * Stops the spinner and shows either the page or the failure view, never both.
     */
    private fun setLoadState(isError: Boolean) {
        ivLoading?.clearAnimation()
        ivLoading?.visibility = View.INVISIBLE
        if (isError) {
            webView?.visibility = View.INVISIBLE
            loadFail?.visibility = View.VISIBLE
        } else {
            webView?.visibility = View.VISIBLE
            loadFail?.visibility = View.INVISIBLE
        }
    }

    @Subscribe
    fun onDestroy(event: DestroyEvent) {
        // Frees the WebView when the host is destroyed.
        destroyWebview()
    }

    /**
     * Also called after a final result; nulling the field makes later ?. calls on it do nothing
     * until the next captcha event sets a new one.
     */
    fun destroyWebview() {
        webView?.destroy()
        webView = null
    }

    companion object {
        /**
         * The event type that starts the captcha, followed by the keys read from submitConfig and
         * the status values sent back.
         */
        private val CAPTCHA_TYPE = "CaptchaVerify"
        private val CAPTCHA_URL = "captcha_url"
        internal val VERIFY_SUCCESS = "success"
        internal val VERIFY_FAIL = "fail"
        private val CAPTCHA_SWITCH = "captcha_switch"
    }

}
