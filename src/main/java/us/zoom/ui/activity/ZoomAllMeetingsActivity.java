/*
 * Shows meeting rooms as tiles in a GridView and sends taps to a booking calendar, a rename screen
 * or a purchase web page. onCreate reads an account and two flags from the launch extras, seeds
 * the list with one purchase tile, and then calls getRoomList. On success, getRoomList rebuilds
 * the list in a fixed order: an optional personal room first, then the server's rooms, then the
 * purchase tile. onFinish then resizes the grid for the item count and closes the loading dialog.
 * meetingModuleList is the list the adapter is built on, and every click handler reads it by grid
 * position.
 */
package us.zoom.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.AppAccountZoomSdkBaseView;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

import us.zoom.adapter.MyMeetingAdapter;
import us.zoom.sdkexample.R;
import us.zoom.util.HttpJsonZoomParser;
import us.zoom.util.SharedPreferencesZoomUtil;
import us.zoom.videomeetings.CommonMeeting;
import us.zoom.videomeetings.CommonMeetingPrase;
import us.zoom.videomeetings.MyZoomAccount;

/**
 * 显示全部会议室 activity_zoom_allmeetings
 */

public class ZoomAllMeetingsActivity extends BaseZoomActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final String TAG = "TAG";
    /**
     * Screen size in pixels, filled once in onCreate; every width computed here, including those
     * in onFinish, is derived from widthPixels.
     */
    private DisplayMetrics dm;
    private GridView gridView;

    private MyMeetingAdapter myMeetingAdapter;
    /**
     * Handlers index this list by grid position, so its order must stay the same as the adapter's
     * displayed order.
     */
    private List<CommonMeeting> meetingModuleList;
    /**
     * Per-tile width used only for the grid's layout width in onFinish: the full screen width for
     * one tile, a third of it otherwise.
     */
    private int LIEWIDTH;

    /**
     * When true, shows the admin tip and enables long-press renaming; stays false if the extras
     * lack the key.
     */
    boolean hhAdmin = false;
    /**
     * Only changes the screen title.
     */
    boolean isanpai = false;
    TextView tv_admin_tip_show;
    LinearLayout linear_tip_admin;
    SharedPreferencesZoomUtil sharedPreferencesZoomUtil;
    /**
     * Stays null if the extras lack it; click handlers then do nothing, and getRoomList leaves out
     * the personal room.
     */
    public MyZoomAccount myZoomAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dm = new DisplayMetrics();
        // Must run before any width calculation below, since all of them read dm.widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
       setContentView(R.layout.activity_zoom_allmeetings);
        setTitle(getResources().getString(R.string.zoom_all_meeting));//全部会议
        {
            //此处可获得启动此activity时候带有的数据（重建时同样读取）
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("myZoomAccount")) {
                myZoomAccount = (MyZoomAccount) mBundle.getSerializable("myZoomAccount");
            }
            if (mBundle.containsKey("hhAdmin")) hhAdmin = mBundle.getBoolean("hhAdmin");
            if (mBundle.containsKey("isanpai")) isanpai = mBundle.getBoolean("isanpai");
        }
        gridView = (GridView) findViewById(R.id.my_meeting_list);
        linear_tip_admin = (LinearLayout) findViewById(R.id.linear_tip_admin);
        tv_admin_tip_show = (TextView) findViewById(R.id.tv_admin_tip_show);
        // Routes taps on the tip bar to this activity's onClick, which hides the bar.
        linear_tip_admin.setOnClickListener(this);
        if (isanpai) {
            setTitle(getResources().getString(R.string.anpai_meeting));
        }
        sharedPreferencesZoomUtil = new SharedPreferencesZoomUtil(this);
        if (hhAdmin) {
            tv_admin_tip_show.setVisibility(View.VISIBLE);
        } else {
            tv_admin_tip_show.setVisibility(View.GONE);
        }
        // Until rooms load, the grid spans the full screen width; onFinish replaces these params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);//布局不动。
        gridView.setLayoutParams(params);

        // A single column of widthPixels minus 90, e.g. 990 px on a 1080 px screen; onFinish uses
        // the same figure when only one tile exists.
        gridView.setColumnWidth(dm.widthPixels - 30 - 60);
        meetingModuleList = new ArrayList<>();
        //初始化默认的是：购买会议室
        CommonMeeting buycommon = new CommonMeeting();
        buycommon.setName(getString(R.string.zoom_tip_buy));
        buycommon.setViewType(MyMeetingAdapter.MyMeetingAdapter_tip_buy);
        // Seeding the purchase tile means the grid is not empty while the request runs, and it
        // still shows this tile if the request fails.
        meetingModuleList.add(buycommon);
        myMeetingAdapter = new MyMeetingAdapter(this, meetingModuleList);
        gridView.setAdapter(myMeetingAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // Called last because its response handler writes into the adapter and grid set up above.
        getRoomList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showToolBarLeftIcon(true);
        // Each resume re-registers the toolbar back icon, which only finishes this screen.
        setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZoomAllMeetingsActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        CommonMeeting commonMeeting = meetingModuleList.get(position);
        // Only admins act on a long press; returning true either way consumes the press, so no
        // item click follows it.
        if (commonMeeting != null && hhAdmin) {

            if (commonMeeting.getViewType() == MyMeetingAdapter.MyMeetingAdapter_common) {
                Intent intent = new Intent(this, ZoomSetMeetingNameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("roomId", "" + commonMeeting.getPid());
                bundle.putString("name", "" + commonMeeting.getName());
                intent.putExtras(bundle);
                // Request code 20 is not checked in onActivityResult; any RESULT_OK triggers a
                // reload.
                startActivityForResult(intent, 20);
            } else if (commonMeeting.getViewType() == MyMeetingAdapter.MyMeetingAdapter_private) {
                //我的会议室
                Toast.makeText(this, "我的会议室名称无需修改！", Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reloads so a room renamed in the child screen shows its new name.
            getRoomList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("gridView---onItemClick", "position:" + position);
        // Ignores positions outside the current list.
        if (meetingModuleList == null || position >= meetingModuleList.size()) return;
        CommonMeeting commonMeeting = meetingModuleList.get(position);
        int viewType = commonMeeting.getViewType();
        // Personal and server rooms open the same calendar and differ only in the isprivate flag;
        // this screen finishes, so Back from the calendar does not return here.
        if (viewType == MyMeetingAdapter.MyMeetingAdapter_private) {
            if (myZoomAccount != null) {
                Intent intent = new Intent(ZoomAllMeetingsActivity.this.instance, BaseZoomCalendarActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isprivate", true);
                bundle.putSerializable("myZoomAccount", myZoomAccount);
                bundle.putString("hostId", commonMeeting.getHostId());
                bundle.putString("name", commonMeeting.getName());
                bundle.putInt("capacity", commonMeeting.getCapacity());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }else if (viewType == MyMeetingAdapter.MyMeetingAdapter_common) {
            if (myZoomAccount != null) {
                Intent intent = new Intent(ZoomAllMeetingsActivity.this.instance, BaseZoomCalendarActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isprivate", false);
                bundle.putSerializable("myZoomAccount", myZoomAccount);
                bundle.putString("hostId", commonMeeting.getHostId());
                bundle.putString("name", commonMeeting.getName());
                bundle.putInt("capacity", commonMeeting.getCapacity());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        } else if (viewType == MyMeetingAdapter.MyMeetingAdapter_tip_buy) {
            //购买会议
            if (myZoomAccount != null) {
                // The purchase tile opens a web page built on UrlZoom.Base_Agent_Url and keeps
                // this screen open; like the other tiles, it needs a non-null account.
                Intent intent = new Intent(ZoomAllMeetingsActivity.this.instance, AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
                Bundle bundle = new Bundle();
                bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.linear_tip_admin) {
            // Nothing re-shows the tip bar once it is hidden here.
            linear_tip_admin.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading dialog and GETs meetingrooms from DEFAULT_BASE_API_MALL with Token, Source
     * and Sourcetype headers from ConstantsZoomData. Each call rebuilds the list from scratch.
     */
    private void getRoomList() {
        loadingDialog.show();
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL,"meetingrooms",mapheaders, null,new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is only logged; the list keeps its previous tiles, and onFinish still
                // resizes the grid and closes the dialog.
                Log.e(TAG, "getRoomList--AC_NativeZoom-onFailure-statusCode:responseString--: " +statusCode+":"+ responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getRoomList--AC_NativeZoom-onSuccess-statusCode:responseString--: " +statusCode+":"+ responseString);
                try {
                    // Only status 200 is parsed; other success codes leave the list unchanged.
                    if (statusCode == 200) {
                        CommonMeetingPrase meetingPrase = (CommonMeetingPrase) HttpJsonZoomParser.getResponse(responseString, CommonMeetingPrase.class);
                        if (meetingPrase != null) {
                            ArrayList<CommonMeeting> arrayList = meetingPrase.getDatas();
                            // The list is cleared only after parsing returns an object, so a null
                            // parse keeps the old tiles.
                            meetingModuleList.clear();
                            // No personal room is added when there is no account, when capacity is
                            // null, or when capacity equals "3".
                            if (myZoomAccount == null || "3".equals(myZoomAccount.getCapacity()) || myZoomAccount.getCapacity() == null) {
                                //没有我的会议室
                                meetingModuleList.addAll(arrayList);
                            } else {
                                //增加我的会议室!
                                CommonMeeting singleModule = new CommonMeeting();//我的会议室。创建一个默认的会议室
                                singleModule.setName(getString(R.string.my_meeting_room));
                                singleModule.setViewType(MyMeetingAdapter.MyMeetingAdapter_private);
                                if (myZoomAccount != null) {
                                    singleModule.setHostId(myZoomAccount.getHostId());
                                    // The account stores capacity as a string; a non-numeric value
                                    // throws here and is caught below.
                                    singleModule.setCapacity(Integer.parseInt(myZoomAccount.getCapacity()));
                                }
                                // Index 0 puts the personal room before all server rooms.
                                meetingModuleList.add(0, singleModule);//我的会议室。
                                meetingModuleList.addAll(arrayList);
                            }
                            CommonMeeting buycommon = new CommonMeeting();
                            buycommon.setName(getString(R.string.zoom_tip_buy));
                            buycommon.setViewType(MyMeetingAdapter.MyMeetingAdapter_tip_buy);
                            // The purchase tile is always appended last, after the server rooms.
                            meetingModuleList.add(buycommon);
                            myMeetingAdapter.setmListData(meetingModuleList);
                            myMeetingAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // Parse and conversion errors are only printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // The library calls this after either onSuccess or onFailure, so the grid is
                // always resized and the dialog always closed.
                Log.e("onFinish", "getRoomList--AC_NativeZoom");
                super.onFinish();
                int gv_width_with_spacing=0;
                // With one tile on a 1080 px screen: LIEWIDTH is 1080, the usable width is 990,
                // and the grid shows one 990 px column.
                if (meetingModuleList.size() == 1) {
                    LIEWIDTH = dm.widthPixels / meetingModuleList.size();
                    gv_width_with_spacing = dm.widthPixels - 30 - 60;//减去两侧间距
                    gridView.setNumColumns(1);//只有一项时显示一列
                } else {
                    // With more tiles on 1080 px: LIEWIDTH is 360, the usable width is 960, and
                    // the grid shows three 320 px columns; integer division drops any remainder.
                    LIEWIDTH = dm.widthPixels / 3;
                    gv_width_with_spacing = dm.widthPixels - 60 - 60;//减去两侧间距
                    gridView.setNumColumns(3);//最多只显示三列
                }
                // The layout width grows with the tile count, e.g. five tiles on 1080 px give 360
                // × 5 = 1800 px.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LIEWIDTH*(myMeetingAdapter.getCount()), ViewGroup.LayoutParams.WRAP_CONTENT);//布局拉伸
                gridView.setLayoutParams(params);
                if (meetingModuleList.size() == 1) {
                    gridView.setColumnWidth(gv_width_with_spacing/meetingModuleList.size());
                } else {
                    gridView.setColumnWidth(gv_width_with_spacing/3);//计算中得到每列的宽度有小数点的截取了
                }
                // Checked so the dialog is not dismissed when it is no longer showing.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes this screen directly and returns true to consume the key.
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


}
