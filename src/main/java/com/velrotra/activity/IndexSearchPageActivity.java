/*
 * Drives a search screen: a web view shows search pages and results while a text field offers
 * keyword suggestions. Text changes not caused by code send a suggestion request on a worker
 * thread; the reply returns through a main-thread Handler that fills the list, and a sequence
 * number drops replies to older keystrokes. Picking a suggestion or pressing the keyboard search
 * key loads the result page. After each load pagefinished reshapes the toolbar by route, and the
 * index route sends the user back to MainActivity.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.activity.adapter.SearchCompleteAdapter;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexSearchPageActivity extends BaseWebViewActivity {
    /**
     * Suggestion keywords for the current text; rebuilt by the handler and read by position on
     * item clicks.
     */
    private List<String> searchList;
    private SearchCompleteAdapter searchCompleteAdapter;
    /**
     * True from a suggestion pick or search-key press until the next search-result page finishes
     * loading; while set, typed text sends no suggestion requests.
     */
    private boolean isFromSearchBtn = false;
    /**
     * Set just before getWebViewTitle writes the keyword into the field and reset by the very next
     * afterTextChanged, so only that one change is skipped.
     */
    private boolean isSetEditText = false;
    private String webViewTitle;
    private String searchContent;
    /**
     * Incremented per request; the handler shows only the reply whose arg1 equals the latest
     * value.
     */
    private int searchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setSecondeSearch();
        searchList = new ArrayList<>();
        showToolbarRightTextView();
        setToolbarRightText(R.string.cancle);
        setToolbarRightTextViewColor(R.color.white);
        setToolbarRightTextViewTag("cancle");
        setToolbarRightTextViewListener(this);
        // Clearing the text fires afterTextChanged too, which may send a request for an empty
        // keyword.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search_text.setText("");
                et_search_text.requestFocus();
                lv_searchList.setVisibility(View.INVISIBLE);
                showSoftInput();
            }
        });

        et_search_text.setOnEditorActionListener(new MyOnEditorActionListener());

        et_search_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.e("onTextChanged", "---");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.e("beforeTextChanged", "---");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("afterTextChanged", "---");
                // text set by code is not searched again
                if (!isSetEditText && !isFromSearchBtn) {
                    // Spaces are removed everywhere, not just at the ends: " java  basics " is
                    // sent as "javabasics".
                    getSearchMsg(s.toString().trim().replace(" ", ""));
                } else {
                    // Only isSetEditText is cleared here; isFromSearchBtn stays set until a result
                    // page finishes.
                    isSetEditText = false;
                }
            }
        });
        lv_searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    isFromSearchBtn = true;
                    // isFromSearchBtn is already true when the text is set, so afterTextChanged
                    // requests no suggestions for the picked keyword.
                    et_search_text.setText(searchList.get(position));
                    lv_searchList.setVisibility(View.GONE);
                    // The keyword is URL-encoded into the last path segment, which getWebViewTitle
                    // later decodes.
                    webView.loadUrl("http://m.yxt.com/#/app/search/searchResult/" + URLEncoder.encode(searchList.get(position), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        // Debug print only; the URL loaded next is the extra alone, without these user and org
        // parameters.
        System.out.println("---------" + (getIntent().getStringExtra("index_second_page_url") + "?token=***" + "&userId=" + spf.getString("USERID", "")
                + "&orgId=" + spf.getString("ORGID", "")));
        webView.loadUrl((getIntent().getStringExtra("index_second_page_url")));
    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    @Override
    public void destroy() {

    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("IndexSearchPageActivity");
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("IndexSearchPageActivity");

    }


    public void showSoftInput() {
        InputMethodManager m = (InputMethodManager) et_search_text
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so it opens the keyboard only when
        // it is hidden.
        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager)
                et_search_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(et_search_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard search action is consumed, and it returns true even when encoding
            // fails; other actions return false for default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftInput();

                try {
                    isFromSearchBtn = true;
                    lv_searchList.setVisibility(View.GONE);
                    webView.loadUrl("http://m.yxt.com/#/app/search/searchResult/" + URLEncoder.encode(et_search_text.getText().toString(), "UTF-8"));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            return false;
        }

    }

    /**
     * Runs after every load: stores the URL in afterUrl, hides the keyboard and then reshapes the
     * toolbar by route.
     */
    @Override
    public void pagefinished(WebView view, String url) {

        Log.e("index---", url);
        afterUrl = url;
        hideSoftInput();
        if (url.contains("http://m.yxt.com/#/index")) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only with NEW_TASK; together they clear the
            // task so MainActivity starts fresh before this screen finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishActivity(this);
        } else {
            // A bare search page keeps the search toolbar; every other route switches to the
            // second-button layout first.
            if (url.endsWith("/#/app/search")) { // the search page of the site that opened it
                setSecondeSearch();
                MainActivity.hideTab();
            } else {
                setShowSecondButton();
                MainActivity.hideTab();
                if (url.contains("http://m.yxt.com/#/app/search/searchResult/")) {
                    // A result page reached without a pick or search key, such as by in-page
                    // navigation, copies its keyword into the field; one reached by them just
                    // clears the flag.
                    if (!isFromSearchBtn) {
                        getWebViewTitle(url);
                    } else {
                        isFromSearchBtn = false;
                    }
                    mPullRefreshWebView.setPullToRefreshEnabled(true);
                    lv_searchList.setVisibility(View.GONE);
                    setSecondeSearch();
                    MainActivity.hideTab();
                }
                // The two course routes select tv_position or tv_course and show ll_head with a
                // search icon instead of the title; every other route hides ll_head, shows the
                // title and adds a share icon when isSharePage.
                if (url.equals("http://m.yxt.com/#/courses")) {
                    tv_position.setSelected(true);
                    tv_course.setSelected(false);
                    ll_head.setVisibility(View.VISIBLE);
                    toolbarTitle.setVisibility(View.GONE);
                    showToolbarRightIcon();
                    setToolbarRightIcon(R.drawable.search_blue);
                    setToolbarRightIconTag("search");
                    setToolbarRightIconListener(this);
                } else {
                    tv_position.setSelected(false);
                    ll_head.setVisibility(View.GONE);
                    toolbarTitle.setVisibility(View.VISIBLE);
                    if (url.equals("http://m.yxt.com/#/coursessort")) {
                        tv_course.setSelected(true);
                        tv_position.setSelected(false);
                        ll_head.setVisibility(View.VISIBLE);
                        toolbarTitle.setVisibility(View.GONE);
                        showToolbarRightIcon();
                        setToolbarRightIcon(R.drawable.search_blue);
                        setToolbarRightIconTag("search");
                        setToolbarRightIconListener(this);
                    } else {
                        tv_course.setSelected(false);
                        ll_head.setVisibility(View.GONE);
                        toolbarTitle.setVisibility(View.VISIBLE);
                        if (isSharePage) {
                            showToolbarRightIcon();
                            setToolbarRightIcon(R.drawable.share_blue);
                            setToolbarRightIconTag("share");
                            setToolbarRightIconListener(this);
                        }

                        System.out.println("------webView标题----" + webViewTitle);
                    }
                }
            }
        }
    }

    /**
     * Example: a URL ending in searchResult/java%20basics decodes to .../java basics, and the text
     * after the last slash, java basics, goes into the field without triggering a request.
     */
    public void getWebViewTitle(String url) {
        try {
            isSetEditText = true;
            String searchUrl = URLDecoder.decode(url, "UTF-8");
            String s1 = searchUrl.substring(searchUrl.lastIndexOf("/") + 1, searchUrl.length());
            Log.e("搜索标题---", s1);
            et_search_text.setText(s1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ConstantsData.REQ_GET_SEARCH_MSG:
                    // Stale reply: a newer keystroke has already bumped searchSeq, so a reply for
                    // seq 1 arriving after seq 2 was sent is dropped.
                    if (msg.arg1 != searchSeq) {
                        break;
                    }
                    String result = (String) msg.obj;
                    Log.e("搜索请求结果：", result);
                    searchList.clear();
                    try {
                        JSONObject json = new JSONObject(result);
                        // A JSON null suggestKeywords reads back as the string null and hides the
                        // list; an empty array still shows the list with no rows. Parse errors are
                        // swallowed after the list was cleared.
                        if (!"null".equals(json.getString("suggestKeywords"))) {
                            JSONArray array = json.getJSONArray("suggestKeywords");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    Log.e("搜索结果：", array.getString(i));
                                    searchList.add(array.getString(i).toString());
                                }
                            }
                            lv_searchList.setVisibility(View.VISIBLE);
                            // A new adapter is built on each reply rather than refreshing the
                            // previous one.
                            searchCompleteAdapter = new SearchCompleteAdapter(IndexSearchPageActivity.this, searchList);
                            lv_searchList.setAdapter(searchCompleteAdapter);
                        } else {
                            searchList.clear();
                            lv_searchList.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }

                    break;

            }
        }
    };

    private void getSearchMsg(final String string) {
        // seq is captured before the thread starts so the reply carries the number of this
        // keystroke.
        final int seq = ++searchSeq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On any network or encoding failure no message is sent, so the list keeps its
                    // last contents.
                    String result = HttpUtils.getHttpRequestJson2(Urls.BaseApiUrl +
                            "search/suggestSearch?keyword=" + URLEncoder.encode(string, "UTF-8"));
                    Message msg = new Message();
                    msg.what = ConstantsData.REQ_GET_SEARCH_MSG;
                    msg.arg1 = seq;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks web history first and closes the screen, with jumptosecond set, only when
        // there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack())
                webView.goBack();
            else {
                spf.putBoolean("jumptosecond", true);
                finishActivity(this);
            }
            return true;
        }
        return false;
    }

    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

    }

    @Override
    public void OverrideUrlLoading(WebView view, String url) {
        // Loads every link in this WebView, so pages join its history for the back key.
        view.loadUrl(url);
    }


}
