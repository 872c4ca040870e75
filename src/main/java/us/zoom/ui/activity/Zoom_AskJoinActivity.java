/*
 * Shows a searchable, pull-to-refresh list of users to invite and returns the chosen ones to the
 * caller. The selection map mapSel comes from the intent extras on first creation, or from saved
 * state after recreation. That same map instance is handed to the adapter and sent back as the
 * result when the toolbar confirm text is tapped. Loading the full list, searching and pulling
 * down all send requests that share one response handler, which rebuilds mDatas and marks users
 * whose pid is already in mapSel. ConstantsZoomData.Source decides the request form: 103 uses a
 * GET on the organisation user search, and other values use a POST on the general user search.
 */
package us.zoom.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

import us.zoom.adapter.ZoomAskUsersAdapter;
import us.zoom.sdkexample.R;
import us.zoom.util.HttpJsonZoomParser;
import us.zoom.videomeetings.ZoomUsers;
import us.zoom.videomeetings.ZoomUsersPrase;

public class Zoom_AskJoinActivity extends BaseZoomActivity implements PullToRefreshBase.OnRefreshListener2<ListView>{
    private final String TAG = "TAG";

    PullToRefreshListView main_contacts_pull_refresh_list;
    public ListView listView;
    /**
     * Backing list for the adapter. The response handler clears and refills it in place, so the
     * adapter keeps the same list reference.
     */
    private ArrayList<ZoomUsers> mDatas = new ArrayList<ZoomUsers>();
    ZoomAskUsersAdapter zoomAskUsersAdapter = null;
    /**
     * Selected users keyed by pid. onCreate replaces it with the deserialized map, after which it
     * is shared with the adapter and returned on confirm.
     */
    HashMap<String, ZoomUsers> mapSel = new HashMap<String, ZoomUsers>();
    SearchView searchView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_invate_join);

        // A null savedInstanceState means a fresh start, so the selection comes from the intent.
        // After recreation the saved map is used instead, keeping what was selected before the
        // activity was destroyed.
        if (savedInstanceState == null) {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("mapSel")) {
                mapSel = (HashMap<String, ZoomUsers>) mBundle.getSerializable("mapSel");
            }
        } else if (savedInstanceState.containsKey("mapSel")) {
            mapSel = (HashMap<String, ZoomUsers>) savedInstanceState.getSerializable("mapSel");
        }



        setTitle(getResources().getString(R.string.zoom_memeber_ask_meeting));
        searchView = (SearchView)findViewById(R.id.searchView);

        main_contacts_pull_refresh_list = (PullToRefreshListView) findViewById(R.id.main_contacts_pull_refresh_list);
        main_contacts_pull_refresh_list.setScrollingWhileRefreshingEnabled(true); // 在刷新的时候允许滚动
        //setMode(Mode)——设置PullToRefresh支持的拉动方式
        main_contacts_pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START); //设置刷新模式（只支持下拉）
        main_contacts_pull_refresh_list.setOnRefreshListener(this);
        listView = main_contacts_pull_refresh_list.getRefreshableView();
        // The adapter receives the same map object that the confirm listener later returns.
        zoomAskUsersAdapter = new ZoomAskUsersAdapter(this, mDatas,mapSel);
        listView.setAdapter(zoomAskUsersAdapter);
        setToolBarRightText("确定", R.color.c_009aff);
        setToolBarRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm returns the whole map under the key mapSel with RESULT_OK; this is the
                // only place in this class that sets a result.
                Intent intent = new Intent();
                Bundle bundle=new Bundle();
                bundle.putSerializable("mapSel", mapSel);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });



        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView clear and collapse itself on close.
                Toast.makeText(instance, "onClose---onClose-- ", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                QuryUsersList(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Clearing the search box reloads the unfiltered list; other text changes do
                // nothing until the query is submitted.
                if (newText.equals("")) {
                    getUsersList();
                }
                return false;
            }
        });



        // The initial load runs on every creation, including after a recreation.
        getUsersList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the map lets onCreate restore the current selection instead of re-reading the
        // original extras.
        outState.putSerializable("mapSel", mapSel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showToolBarLeftIcon(true);
        setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }



    /**
     * Searches users by key and reports to the shared handler. The key is URL-encoded as UTF-8, so
     * "ann lee" becomes ann+lee; if encoding throws, the raw key goes into the URL.
     */
    private void QuryUsersList(String key) {



        loadingDialog.show();

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", ConstantsZoomData.Source + "");
        mapheaders.put("Sourcetype", ConstantsZoomData.Sourcetype + "");
        String relativeUrl = "";

        HashMap<String, Object> paramsEntity = new HashMap<>();
        // The POST branch sends a body of {datas: []}; the GET branch passes null and does not use
        // paramsEntity.
        ArrayList<Object> sourceObjlist = new ArrayList<Object>();
        paramsEntity.put("datas", sourceObjlist);

        try {
            key = URLEncoder.encode(key,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 103 selects the organisation endpoint with ORGID in the path; every other Source value
        // uses users/search with scope=1.
        if (ConstantsZoomData.Source == 103) {
            relativeUrl = "orgs/" + ConstantsZoomData.ORGID + "/orgusers/search?key="+key;
            Log.e(TAG, "QuryUsersList-key--: " + key);
            HttpUtil.getAndHeaders(UrlZoom.BaseApiUrl, relativeUrl, mapheaders, null, textHttpResponseHandler);
        } else {
            relativeUrl ="users/search?scope=1&key="+key;
            HttpUtil.postAndHeadersEntity(UrlZoom.BaseApiUrl, relativeUrl, mapheaders, paramsEntity, textHttpResponseHandler);
        }

    }

    /*获取会议成员*/
    private void getUsersList() {

        loadingDialog.show();

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", ConstantsZoomData.Source + "");
        mapheaders.put("Sourcetype", ConstantsZoomData.Sourcetype + "");

        String relativeUrl = "";

        HashMap<String, Object> paramsEntity = new HashMap<>();
        ArrayList<Object> sourceObjlist = new ArrayList<Object>();
        paramsEntity.put("datas", sourceObjlist);

        if (ConstantsZoomData.Source == 103) {
            // Both branches ask for the first page only: up to 200 users from offset 0. No later
            // page is requested, so a pull-down reloads the same page.
            relativeUrl = "orgs/" + ConstantsZoomData.ORGID + "/orgusers/search?direction=asc&limit=200&offset=0";
            HttpUtil.getAndHeaders(UrlZoom.BaseApiUrl, relativeUrl, mapheaders, null, textHttpResponseHandler);
        } else {
            relativeUrl = "users/search?scope=1&limit=200&offset=0";
            HttpUtil.postAndHeadersEntity(UrlZoom.BaseApiUrl, relativeUrl, mapheaders, paramsEntity, textHttpResponseHandler);
        }
    }


    /**
     * One handler serves both the full-list and the search requests, so the list shows the latest
     * response that parses.
     */
    private TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Failures only log; mDatas and the adapter keep their previous contents.
            Log.e(TAG, "getUsersList-onFailure--onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "getRoomList--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
            // Only status 200 is handled, and the list is replaced only when parsing yields
            // non-null datas; otherwise the old rows stay.
            if (statusCode == 200) {

                try {
                    ZoomUsersPrase zoomUsersPrase = (ZoomUsersPrase) HttpJsonZoomParser.getResponse(responseString, ZoomUsersPrase.class);
                    if (zoomUsersPrase != null && zoomUsersPrase.getDatas() != null) {
                        mDatas.clear();
                        ArrayList<ZoomUsers> zoomUsersList = zoomUsersPrase.getDatas();
                        // For Source 503, the id is copied into pid and the head picture URL into
                        // imageUrl before the selection check, so mapSel lookups use the id. Other
                        // sources use pid as parsed. For example, a user with id u7 is flagged
                        // when mapSel has the key u7.
                        if (ConstantsZoomData.Source == 503) {
                            for (ZoomUsers zoomUsers : zoomUsersList) {
                                zoomUsers.setPid(zoomUsers.getId());
                                zoomUsers.setImageUrl(zoomUsers.getHeadPictureUrl());
                                if(mapSel.containsKey(zoomUsers.getPid())){
                                    zoomUsers.setSel(true);
                                }
                            }
                        } else {
                            for (ZoomUsers zoomUsers : zoomUsersList) {
                                if(mapSel.containsKey(zoomUsers.getPid())){
                                    zoomUsers.setSel(true);
                                }
                            }
                        }
                        // Users found in mapSel are flagged before the list is filled and the
                        // adapter is told to redraw.
                        mDatas.addAll(zoomUsersList);
                        zoomAskUsersAdapter.setmListData(mDatas);
                        zoomAskUsersAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFinish() {
            Log.e("onFinish", "getRoomList--AC_NativeZoom");
            super.onFinish();
            // onFinish runs after both success and failure, so the pull-to-refresh spinner and the
            // loading dialog are cleared either way.
            main_contacts_pull_refresh_list.onRefreshComplete();
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };




    /*下拉*/

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down reloads the full list and does not use any text still in the search box.
        getUsersList();
    }

    /*上拉*/
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes without setResult, so changes to the selection are not returned and
            // the caller gets RESULT_CANCELED.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
