/*
 * Hosts a messaging tab that switches between an embedded web page for signed-out users and native
 * conversation views for signed-in users. onResume reads preference flags and the stored token to
 * decide which of four containers is visible: the web view, the login placeholder, the
 * initial-data view or the conversation fragment. It starts an automatic sign-in when no owner is
 * loaded. Prompts from the web page carrying login, org-change, registration or binding messages
 * go to utility methods. Presenter connection callbacks drive the toolbar title and spinning icon,
 * and a failed sign-in falls back to a token refresh request.
 */
package com.velrotra.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.adapter.MenuAdapter;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.home.activity.HomeActivity;
import com.privalio.ui.home.fragment.ConversationFragment;
import com.privalio.ui.initial.view.InitialView;
import com.privalio.ui.select.activity.CreateConversationActivity;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.Utils_DeviceInfo;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.eventbus.common.EventLoginSuccess;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.ui.base.presenter.MaxwellPresenter;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 星鱼专用Activity
 *
 */
public class CommunicationActivity extends BaseActivity implements MaxwellPresenter.IViewListener {
    private final String TAG = CommunicationActivity.class.getSimpleName();
    /**
     * 星鱼WebView页面
     */
    private WebView starfishWebView;
    /**
     * 当前先关Url
     */
    private String afterUrl = "http://m.learning.example/#/starfish";
    /**
     * 数据连接Presenter;
     */
    private MaxwellPresenter maxwellPresenter;

    /**
     * User agent the WebView reported before this class first changed it. Each setWebView call
     * appends to this saved value, so repeated calls replace the suffixes instead of stacking
     * them.
     */
    private String baseUserAgent;

    /**
     * Holds the conversation fragment, shown once an owner is loaded and its initial data is done.
     */
    private RelativeLayout fragmentParentLayout;

    private ConversationFragment conversationFragment;

    /**
     * Shown instead of the conversation list while InitialLogic reports no global initial data for
     * the current owner.
     */
    private InitialView initialView;

    private RelativeLayout initialParentLayout;


    /**
     * Last title chosen by this class. onResume re-applies it, so a connection-state title set by
     * the presenter callbacks survives a pause.
     */
    private String title = "";

    private Animation loadingAnimation = null;

    /**
     * Keeps the animation from restarting when connecting and receiving callbacks arrive back to
     * back. Only the unconnected and connected callbacks reset it.
     */
    private boolean isLoadingAnimationRunning = false;


    /**
     * Placeholder shown while the automatic sign-in in onResume is pending. Its success callback
     * hides it again.
     */
    private RelativeLayout loginLayout;

 
    private boolean isOnCreate = false;

    int failcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the activity is being recreated, so the SDK's
        // background service is started again before any views are built.
        if (savedInstanceState != null) {
            Logger.i(TAG, "onCreate() savedInstanceState != null");
            //重启service
            StarfishSDKApplication.getInstance().startJMaxwellService();
        }
        setContentView(R.layout.activity_communication);
        starfishWebView = (WebView) findViewById(R.id.start_webView);
        // The presenter reports connection state back through the show*View methods below, which
        // this activity implements as its IViewListener.
        maxwellPresenter = new MaxwellPresenter(this);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator makes the loading animation run at a constant rate instead of the
        // default easing.
        loadingAnimation.setInterpolator(lin);
        title = getResources().getString(R.string.tabbar_communication);
        titleLoadingIcon.setImageResource(R.drawable.loading);
        // Registering lets onEvent(EventLoginSuccess) receive login events. onDestroy unregisters,
        // so this pairing must be kept.
        EventDelegate.register(this);
        setToolbarRightIcon(R.drawable.title_bar_add_icon_normal);
        setToolbarLeftIcon(R.drawable.ic_contact_directory);
        // Opens HomeActivity. onResume installs the same listener again because onPageFinished
        // replaces this icon with a back button.
        setToolbarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommunicationActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        // Rebuilds a one-item popup menu on every click. Each RightMenuItem carries its own click
        // action, which the shared list listener below forwards to.
        setToolbarRightIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //右上角加号click
                ArrayList<RightMenuItem> menuItemList = new ArrayList<RightMenuItem>();
                RightMenuItem addGroupItem = new RightMenuItem(1, R.drawable.selector_add_group, getString(R.string.starfish_start_chat));
                addGroupItem.setOnItemClickListener(new ListView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Intent intent = new Intent(CommunicationActivity.this, CreateConversationActivity.class);
                        startActivity(intent);
                    }
                });

                menuItemList.add(addGroupItem);

                // A new dialog is created on every click and replaces the previous reference held
                // in rightClickPopupDialog.
                rightClickPopupDialog = new Dialog(CommunicationActivity.this);
                rightClickPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                rightClickPopupDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                WindowManager.LayoutParams p = rightClickPopupDialog.getWindow().getAttributes();
                p.gravity = Gravity.TOP;
                // Pushes the top-anchored dialog down by 35 dip plus a dimension resource. For
                // example, at density 2.0, dip2px(35) adds 70 px before the dialogmore_margin_top
                // value.
                p.y = (int) (p.y + CommunicationActivity.this.dip2px(35) + getResources().getDimension(R.dimen.dialogmore_margin_top));
                rightClickPopupDialog.getWindow().setAttributes(p);
                rightClickPopupDialog.setContentView(R.layout.overflow_popwindow);
                if (rightClickPopupDialog != null) {
                    final MenuAdapter menuAdapter = new MenuAdapter(getApplicationContext());
                    menuAdapter.setMenuList(menuItemList);
                    final ListView list = ((ListView) rightClickPopupDialog.findViewById(R.id.overflow_list));
                    list.setAdapter(menuAdapter);
                    list.setOnItemClickListener(new ListView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // Dismisses the popup first, then calls the chosen item's own
                            // listener, passing the list as parent, so the item's action runs
                            // after the dialog is gone.
                            RightMenuItem item = (RightMenuItem) menuAdapter.getItem(position);
                            rightClickPopupDialog.dismiss();
                            item.getItemClickListener().onItemClick(list, view, position, id);
                        }
                    });
                }
                rightClickPopupDialog.show();
                // The size is applied after show(), so the popup spans the full window width with
                // its height fitting its content.
                rightClickPopupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        fragmentParentLayout = (RelativeLayout) findViewById(R.id.fragment_layout);
        //实例化
        conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.root_fragement_conversation);
        initialParentLayout = (RelativeLayout) findViewById(R.id.initial_layout);
        initialView = (InitialView) findViewById(R.id.initial_view);
        loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
    }

  

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume---" + isOnCreate);
        setToolbarTitle(title);
        // A one-shot flag: it is cleared before MainActivity.showTab runs, so the tab is shown
        // only on the first resume after it was set. shouldOverrideUrlLoading also clears it.
        if (spf.getBoolean("jumptosecond", false)) {
            spf.putBoolean("jumptosecond", false);
            MainActivity.showTab();
        }
       // When this flag is set, it is cleared and all view selection is skipped for this resume,
       // leaving the current layout unchanged.
       if (spf
                .getBoolean("ISFROMBACKGROUND", false)) {
           spf.putBoolean("ISFROMBACKGROUND", false);
       } else {
                // An empty TOKEN means no stored login. All native containers and toolbar icons
                // are hidden, and setWebView reloads afterUrl, which is the last page that
                // finished loading.
                if (spf.getString("TOKEN", "").equals("")) {
                    //隐藏所有布局容器
                    if (fragmentParentLayout != null) {
                        fragmentParentLayout.setVisibility(View.GONE);
                    }
                    if (initialParentLayout != null) {
                        initialParentLayout.setVisibility(View.GONE);
                    }
                    if (loginLayout != null) {
                        loginLayout.setVisibility(View.GONE);
                    }
                    if (titleLoadingIcon != null) {
                        titleLoadingIcon.setVisibility(View.GONE);
                    }
                    hideToolbarLeftIcon();
                    hideToolbarRightIcon();
                    //显示WebView页面
                    starfishWebView.setVisibility(View.VISIBLE);
                    //设置WebView中属性
                    setWebView(starfishWebView);
                } else {
                    starfishWebView.setVisibility(View.GONE);
                    setToolbarLeftIcon(R.drawable.ic_contact_directory);
                    setToolbarLeftIconListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CommunicationActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                    });

                    // A token is stored but no owner is loaded, either null or with an id of 0 or
                    // below. The login placeholder stays visible until the sign-in success
                    // callback hides it. On failure, the error code is shown in a toast and a
                    // token refresh is tried.
                    if (Owner.getInstance() == null || Owner.getInstance().getId() <= 0) {
                        //自动登录
                        RESTClient.getInstance().signIn(true, new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                super.onSuccess(strJsonData);
                                // Sign-in callbacks may arrive off the main thread, so view
                                // changes are posted through UiThreadUtil.
                                UiThreadUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //自动登录成功
                                        loginLayout.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                UiThreadUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(" 登录失败.." + errorCode, Toast.LENGTH_LONG);
                                        refreshToken();
                                    }
                                });
                            }
                        });
                        // Toolbar icons stay hidden while the placeholder is showing.
                        // showContentView, reached through onEvent after a login event, shows them
                        // again.
                        hideToolbarLeftIcon();
                        hideToolbarRightIcon();
                        //自动登录显示页面
                        loginLayout.setVisibility(View.VISIBLE);
                        initialParentLayout.setVisibility(View.GONE);
                        fragmentParentLayout.setVisibility(View.GONE);
                    } else {
                        loginLayout.setVisibility(View.GONE);
                        showContentView();
                       // An owner is loaded but the service reports no connection, so sign-in is
                       // retried without a callback. The presenter's connection callbacks then
                       // update the title.
                       if ( JMaxwellService.getConnectState() == JMaxwellService.CONNECT_NOT_CONNECTED) {
                            RESTClient.getInstance().signIn(true, null);
                        }
                        
                    }
                }
       }
    }




    /**
     * Configures settings, clients and user agent, then loads afterUrl. It runs on every resume
     * while no token is stored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setWebView(WebView webView) {
        //支持javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(new ReaderWebViewClient());


        webView.setWebChromeClient(new WebChromeClient() {
            // Writes the page title straight to the toolbar without changing the title field, so
            // the next onResume restores the native title.
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                toolbarTitle.setText(title);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e("加载进度", newProgress + "");
            }

            // The page talks to the app through window.prompt. Messages count only if they come
            // from a page that isStarfishPage accepts and start with "yxtapp". They are matched by
            // substring in the order login, org change, registration, account binding, so a
            // message with several markers goes to the first. Every prompt, matched or not, is
            // cancelled and returns true, so no native prompt dialog appears.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");
                Log.i(TAG, "------" + url);
                Log.i(TAG, "------" + message);
                Log.i(TAG, "------" + defaultValue
                        + webView.getUrl());
                String promptText = message;
                Log.e(TAG, "url = " + promptText);
                if (promptText != null && isStarfishPage(url) && promptText.startsWith("yxtapp")) {
                    if (promptText.contains("ntv_util:user_login")) {
                        //登录成功
                        Common_Utils.getUserInfo(CommunicationActivity.this, promptText);
                        result.cancel();
                        return true;
                    } else if (promptText.contains("ntv_util:user_changeorg")) {
                        //团队选择
                        Common_Utils.getUserOrgInfo(CommunicationActivity.this, promptText);
                        // KEY_DOMAIN and TOKEN are read after getUserOrgInfo has run, so any
                        // values that call stores are the ones used for this sign-in.
                        Common_Utils.signInWithPwd(spf.getString("KEY_DOMAIN", ""), spf.getString("TOKEN", ""));
                        result.cancel();
                        return true;
                    } else if (promptText.contains("ntv_util:user_reg")) {
                        //新用户注册
                        Common_Utils.getUserAllInfo(CommunicationActivity.this, promptText);
                        result.cancel();
                        return true;
                    } else if (promptText.contains("yxtapp:ntv_util:user_bindaccount")) {
                        Common_Utils.isBindMobile(CommunicationActivity.this, promptText);
                        result.cancel();
                        return true;
                    }
                }

                result.cancel();
                return true;
            }
        });
        Log.e("user_agent", webView.getSettings().getUserAgentString() + " " + spf.getString("ORGID", "") + " galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        // Captured only once per activity instance, before any suffix is added.
        if (baseUserAgent == null) {
            baseUserAgent = webView.getSettings().getUserAgentString();
        }
        // Without ORGID, the agent becomes the base plus version-code and device-id suffixes. With
        // an ORGID such as "abc", ";orgid/abc" is inserted before them. The log lines above print
        // the current agent rather than the one being set.
        if (spf.getString("ORGID", "").equals("")) {
            Log.e("user_agent", webView.getSettings().getUserAgentString() + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings().setUserAgentString(baseUserAgent + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        } else {
            Log.e("user_agent", webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings().setUserAgentString(baseUserAgent + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        }
        //加载的Url
        webView.loadUrl(afterUrl);
    }

    /**
     * Compares only scheme (ignoring case), host (ignoring case) and port, so any path or fragment
     * on the same origin passes. Both ports are -1 when none is written in the URL. A null url
     * returns false, and a URL without a scheme also returns false because equalsIgnoreCase(null)
     * is false.
     */
    private boolean isStarfishPage(String url) {
        if (url == null) {
            return false;
        }
        Uri startUri = Uri.parse("http://m.learning.example/#/starfish");
        Uri pageUri = Uri.parse(url);
        return startUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
                && startUri.getHost() != null
                && startUri.getHost().equalsIgnoreCase(pageUri.getHost())
                && startUri.getPort() == pageUri.getPort();
    }

    /**
     * If an owner is loaded but its global initial data is missing, the initial view is shown with
     * icons hidden, and its destroy listener later swaps in the conversation fragment. Otherwise,
     * including when no owner is loaded at all, the fragment is shown and refreshed right away.
     */
    private void showContentView() {
        if (Owner.getInstance() != null && Owner.getInstance().getId() > 0
                && !InitialLogic.hasGlobalInitial(Owner.getInstance().getId())) {
            initialParentLayout.setVisibility(View.VISIBLE);
            fragmentParentLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            initialView.initView();
            initialView.updateView();

            hideToolbarLeftIcon();
            hideToolbarRightIcon();


            // Runs when the initial view finishes. It restores the same layout the else branch
            // below produces.
            initialView.setOnDestroyListener(new InitialView.IDestroyListener() {
                @Override
                public void onDestroy() {
                    initialParentLayout.setVisibility(View.GONE);
                    fragmentParentLayout.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.GONE);

                    conversationFragment.updateFragment();

                    showToolbarLeftIcon();
                    showToolbarRightIcon();
                }
            });
        } else {
            showToolbarLeftIcon();
            showToolbarRightIcon();

            initialParentLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            fragmentParentLayout.setVisibility(View.VISIBLE);

            conversationFragment.updateFragment();
        }
    }

    /**
     * Delivered through EventDelegate on whatever thread posts the event. Posting to the UI thread
     * makes the view switch safe to run from there.
     */
    public void onEvent(EventLoginSuccess event) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                showContentView();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so events stop reaching this destroyed instance.
        EventDelegate.unregister(this);
        if (initialView != null) {
            initialView.onDestroy();
        }

    }

    @Override
    public void showConnectingView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "show connecting");
                titleLoadingIcon.setVisibility(View.VISIBLE);
                if (!isLoadingAnimationRunning) {
                    titleLoadingIcon.startAnimation(loadingAnimation);
                    isLoadingAnimationRunning = true;
                }
                title = getResources().getString(R.string.maxwell_connecting);
                setToolbarTitle(title);
            }
        });
    }

    @Override
    public void showReceivingView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "show receiving");
                titleLoadingIcon.setVisibility(View.VISIBLE);
                if (!isLoadingAnimationRunning) {
                    titleLoadingIcon.startAnimation(loadingAnimation);
                    isLoadingAnimationRunning = true;
                }
                title = getResources().getString(R.string.maxwell_receiving);
                setToolbarTitle(title);
            }
        });
    }

    @Override
    public void showUnConnectedView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "show un connected");
                // Cancelling, clearing and resetting the flag together lets the next connecting or
                // receiving callback start the animation again.
                loadingAnimation.cancel();
                titleLoadingIcon.clearAnimation();
                titleLoadingIcon.setVisibility(View.GONE);
                isLoadingAnimationRunning = false;
                // Produces the tab name followed by the unconnected text in parentheses, for
                // example "<tab>(<unconnected>)".
                title = getResources().getString(R.string.tabbar_communication) + "(" + getResources().getString(R.string.maxwell_unconnected) + ")";
                setToolbarTitle(title);
            }
        });
    }

    @Override
    public void showConnectedView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "show connected");
                loadingAnimation.cancel();
                titleLoadingIcon.clearAnimation();
                titleLoadingIcon.setVisibility(View.GONE);
                isLoadingAnimationRunning = false;
                title = getResources().getString(R.string.tabbar_communication);
                setToolbarTitle(title);
            }
        });
    }

    /**
     * Recreated on each click of the right toolbar icon. The popup's list listener dismisses it
     * through this reference.
     */
    Dialog rightClickPopupDialog;

    /**
     * Converts density-independent pixels to pixels, rounding to nearest. For example, 35 dip at
     * density 1.5 gives 52.5, which rounds to 53. At density 3.0 it gives 105.
     */
    public int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return Math.round(dipValue * scale);
    }

    /**
     * 重新获取token
     */
    private void refreshToken() {

        // Header and body values come from preferences, so any missing key is sent as an empty
        // string.
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");
        mapheaders.put("Sourcetype", "10");

        HashMap<String, Object> paramsEntity = new HashMap<>();
        paramsEntity.put("token", spf.getString("TOKEN", ""));
        paramsEntity.put("userId", spf.getString("USERID", ""));
        paramsEntity.put("deviceId", Utils_DeviceInfo.getUUId(this));
        paramsEntity.put("clientKey", spf.getString("CLIENTKEY", ""));
        // Posts to the global/autologin endpoint. Both the failure and success callbacks pass
        // their status code and body to ReTryReshToken, which decides by status code what to
        // store.
        HttpUtil.postAndHeadersEntity(Urls.BaseApiUrl + "global/autologin", "", mapheaders, paramsEntity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i("TAG", "--AC_NativeZoom-onFailure-statusCode--: " + statusCode);
                        ReTryReshToken(statusCode, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("TAG", "--AC_NativeZoom-onSuccess-statusCode--: " + statusCode);
                        ReTryReshToken(statusCode, responseString);


                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });
    }

    /**
     * 再次尝试刷新token
     *
     * @param statusCode
     * @param responseString
     */
    void ReTryReshToken(int statusCode, String responseString) {
        // If the body is not a JSON object, the constructor throws, the exception is caught below,
        // and nothing is stored.
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // On success, the timestamp is written before the token is read. If "token" is
            // missing, getString throws after TOKENPASSTIME has already been updated.
            if (statusCode == Urls.OK) {//请求成功
                spf.putLong("TOKENPASSTIME", System.currentTimeMillis());
                spf.putString("TOKEN", jsonObject.getString("token"));
                if (!jsonObject.isNull("CLIENTKEY")) {

                }
                if (spf.getBoolean("ISLOGIN", false)) {

                    // Both values are written before signIn is called, so they are already in
                    // PrefConfig when signIn runs.
                    PrefConfig.setLong("last_owern_id", -1);
                    PrefConfig
                            .setString("remember_token",
                                    jsonObject.getString("token"));

                    RESTClient.getInstance().signIn(true, null);
                }
                failcount = 0;
            } else if (statusCode == Urls.Code_400) {
                spf.putLong("TOKENPASSTIME", System.currentTimeMillis());
                // Only this specific error key produces the "signed in on another device" toast.
                // For any other 400 response, only the timestamp is updated.
                if (jsonObject.getJSONObject("error").getString("key").equals("apis.user.clientkey.erro")) {
                    ToastUtil.showToast("您的帐户已在其他设备登录，请在本机重新登录...", Toast.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 自定Webviewclient
    class ReaderWebViewClient extends WebViewClient {

        /**
         * 每次去一个网页之前
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("ac_native----------", url);
            spf.putBoolean("jumptosecond", false);
            //调用HtmlBackActivity
            startActivity(new Intent(CommunicationActivity.this, HtmlBackActivity.class).putExtra("webview_url", url));
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // 页面加载完毕
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("Ac_Nativt页面加载后", url);
            // Stores the last finished URL, so the next setWebView call reloads that page instead
            // of the start page.
            afterUrl = url;
            // Once the page has set ISLOGIN while the web view is visible, onResume is called
            // directly to re-run view selection with the newly stored login.
            if (spf.getBoolean("ISLOGIN", false) && starfishWebView.getVisibility() == View.VISIBLE) {
                onResume();
            }
            // An exact string match on the start URL: history is cleared so Back cannot return to
            // earlier pages, and the tab bar is shown. Any other URL gets a back button and hides
            // the tab bar.
            if (url.equals("http://m.learning.example/#/starfish")) {
                view.clearHistory();
                hideToolbarLeftIcon();
                MainActivity.showTab();
            } else {
                showToolbarLeftIcon();
                setToolbarLeftIcon(R.drawable.blue_back);
                setToolbarLeftIconListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Steps back only when the WebView has history. Otherwise the click does
                        // nothing.
                        if (starfishWebView.canGoBack()) {
                            starfishWebView.goBack();
                        }
                    }
                });
                MainActivity.hideTab();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown");
        boolean handled = false;
        // Back is consumed only when the web view is visible and has history. In every other case
        // the default handling runs, which leads to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && starfishWebView.getVisibility() == View.VISIBLE && starfishWebView.canGoBack()) {
            //返回键 && 并且webview可以返回
            //回退到WebView上一个页面
            starfishWebView.goBack();
            handled = true;
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it is shared across instances and kept across activity recreation within the same
     * process.
     */
    private static long firstTime = 0;

    /**
     * Exits only on a second press within 2000 ms. For example, a press at 10000 ms sets
     * firstTime. A press at 11500 ms passes because 12000 > 11500, so double_click_exit is stored
     * and the activity finishes. A press at 12500 ms instead shows the toast again. firstTime is
     * updated on every press, and a non-empty platform fragment back stack bypasses this check
     * entirely.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed");
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            if (firstTime + 2000 > System.currentTimeMillis()) {
                spf.putBoolean("double_click_exit", true);
                super.onBackPressed();
            } else {
                Toast.makeText(CommunicationActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
            firstTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

}
