/*
 * Displays the users from a selection map passed by the caller as a list, and hands a tapped user
 * to a callback registered on AppAccountZoomSdkBaseView. The list is filled once in onCreate from
 * the map's values. No request is made, so a pull-down only ends the refresh. Row order follows
 * HashMap iteration order, which is not tied to the order in which users were selected.
 */
package us.zoom.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lecai.AppAccountZoomSdkBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import us.zoom.adapter.ZoomAskUsersAdapter;
import us.zoom.sdkexample.R;
import us.zoom.videomeetings.ZoomUsers;

public class Zoom_ByAskJoinListActivity extends BaseZoomActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    private final String TAG = "TAG";

    PullToRefreshListView main_contacts_pull_refresh_list;
    public ListView listView;
    private ArrayList<ZoomUsers> mDatas = new ArrayList<ZoomUsers>();
    ZoomAskUsersAdapter zoomAskUsersAdapter = null;
    /**
     * Taken from the intent extra mapSel; only its values are used.
     */
    HashMap<String, ZoomUsers> mapSel = new HashMap<String, ZoomUsers>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_invate_by_join);

        {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("mapSel")) {
                mapSel = (HashMap<String, ZoomUsers>) mBundle.getSerializable("mapSel");
            }
        }

        setTitle(getResources().getString(R.string.zoom_memeber_by_ask_meeting));

        /*Start_MapPanelList*/
        Iterator<Map.Entry<String, ZoomUsers>> iter = mapSel.entrySet().iterator();
        // Copies each value into mDatas and ignores the keys; an empty map gives an empty list.
        while (iter.hasNext()) {
            Map.Entry<String, ZoomUsers> entry = iter.next();
            String key = entry.getKey();
            ZoomUsers val = entry.getValue();
            mDatas.add(val);
        }

        main_contacts_pull_refresh_list = (PullToRefreshListView) findViewById(R.id.main_contacts_pull_refresh_list);
        main_contacts_pull_refresh_list.setScrollingWhileRefreshingEnabled(true); // 在刷新的时候允许滚动
        //setMode(Mode)——设置PullToRefresh支持的拉动方式,只支持向下拉
        main_contacts_pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START); //设置刷新模式（只支持下拉）
        main_contacts_pull_refresh_list.setOnRefreshListener(this);
        listView = main_contacts_pull_refresh_list.getRefreshableView();
        // Built without the map, unlike the invite screen, so the adapter gets only the list.
        zoomAskUsersAdapter = new ZoomAskUsersAdapter(this, mDatas);
        zoomAskUsersAdapter.setShow(true);
        listView.setAdapter(zoomAskUsersAdapter);
        listView.setOnItemClickListener(this);

        /*End_MapPanelList*/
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is treated as a header row, so a tap at position p maps to mDatas index p -
        // 1; for example, position 1 is the first user. If no callback is registered, the tap does
        // nothing.
        if (position > 0) {
            ZoomUsers zoomUsers = mDatas.get(position - 1);
            if (AppAccountZoomSdkBaseView.getStarfishInterfaceCcallBack() != null) {
                AppAccountZoomSdkBaseView.getStarfishInterfaceCcallBack().callbackZoomUsers(this, zoomUsers);
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

    /*下拉*/

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // There is nothing to reload, so the spinner is stopped at once.
        refreshView.onRefreshComplete();
    }

    /*上拉*/
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes without setting a result.
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
