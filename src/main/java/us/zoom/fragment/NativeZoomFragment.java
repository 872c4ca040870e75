/*
 * Drives a meeting home screen: a header with action buttons and a horizontal strip of
 * meeting-room tiles sits above a pull-to-refresh list of scheduled meetings, all filled from REST
 * requests that carry the same Token, Source and Sourcetype headers. Each resume or pull-down
 * starts three requests at once, for the current user, the meeting account and the meeting list.
 * The room-strip request starts only from the account request's onFinish, so the tiles are built
 * from whatever account that request left in myZoomAccount. The account reply also sets
 * IsMeetingNoAvalable, which the header, row and tile click handlers check before opening another
 * screen. Creating, starting and deleting meetings share one loading dialog, which the request
 * callbacks dismiss.
 */
package us.zoom.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lecai.AppAccountZoomSdkBaseView;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

import us.zoom.adapter.MeetingAdapter;
import us.zoom.adapter.MyMeetingAdapter;
import us.zoom.adapter.MyMeetingRecyclerViewAdapter;
import us.zoom.adapter.OnRecyclerViewListener;
import us.zoom.adapter.RecycleViewDivider;
import us.zoom.sdkexample.R;
import us.zoom.ui.activity.AC_NativeStartZoom;
import us.zoom.ui.activity.BaseZoomCalendarActivity;
import us.zoom.ui.activity.ZoomAllMeetingsActivity;
import us.zoom.ui.activity.Zoom_MeetingDetailsActivity;
import us.zoom.util.HttpJsonZoomParser;
import us.zoom.util.LoadingZoomDialog;
import us.zoom.util.UtilsZoomTipDialog;
import us.zoom.util.ZoomUtils;
import us.zoom.videomeetings.CommonMeeting;
import us.zoom.videomeetings.CommonMeetingPrase;
import us.zoom.videomeetings.Meeting;
import us.zoom.videomeetings.MeetingPrase;
import us.zoom.videomeetings.MyShipAccount;
import us.zoom.videomeetings.MyZoomAccount;

/**
 * Listens in three roles: the pull-to-refresh list calls onPullDownToRefresh and
 * onPullUpToRefresh, MeetingAdapter calls onDeleted and startMeeting with a row index, and the
 * header buttons call onClick. Network replies write to the fields below, and both adapters read
 * from them.
 */
public class NativeZoomFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, MeetingAdapter.SwipeLayoutListener,View.OnClickListener {

    private final String TAG = "TAG";

    /* 会议列表 */
    public ListView listView;
    /**
     * Wrapper around the ListView. getMeetings, meetingCreate, deleteMeeting and
     * changeMeetingStatus each call onRefreshComplete on it in onFinish, so the pull indicator
     * stops whichever of them ends.
     */
    PullToRefreshListView main_contacts_pull_refresh_list;

    /**
     * Backing list for meetingAdapter. The same instance goes to the adapter at creation and again
     * through setmListData, and getMeetings clears and refills it in place. ListView positions in
     * onItemClick are offset by two from its indexes. The swipe callbacks use their position as an
     * index with no offset.
     */
    public ArrayList<Meeting> meetingArrayList = new ArrayList<Meeting>();
    /**
     * Tiles for the horizontal strip, shared in place with myMeetingRecyclerViewAdapter. initView
     * seeds it with the purchase tile alone. Each successful rebuild in getRoomList appends that
     * tile last.
     */
    private ArrayList<CommonMeeting> meetingModuleList;


    public MeetingAdapter meetingAdapter;
    /**
     * Adapter for the room strip. setItemClick attaches its click listener, and setItemClick runs
     * only from getRoomList's onFinish.
     */
    MyMeetingRecyclerViewAdapter myMeetingRecyclerViewAdapter = null;

    /**
     * Meeting account parsed from the mymeetingaccount reply, null until the first successful
     * parse. Start, join, meeting details, room calendars, the purchase tile, delete and row start
     * all do nothing while it is null. It travels as a Serializable extra to the calendar and
     * all-meetings screens.
     */
    public MyZoomAccount myZoomAccount;
    LoadingZoomDialog loadingDialog;
    /**
     * Current user from the currentuser reply. It supplies the display name for meeting details
     * and the hhAdmin flag for the all-meetings screen. A reply that fails to parse leaves it
     * unchanged.
     */
    MyShipAccount myShipAccount;

    LinearLayout re_anpai;
    RecyclerView recycler_view_test_rv;

    /**
     * Gate for the header, row and tile click handlers. It becomes true when the account request
     * returns 400, when the parser returns no account, or when the account has no host id. It
     * becomes false only when an account with a host id arrives.
     */
    private boolean IsMeetingNoAvalable = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zoom_main, container, false);
        initView(view);
        return view;
    }

    /**
     * Builds the view tree on each onCreateView. It configures the pull-to-refresh list, adds the
     * header with its buttons and the room strip, and binds both adapters to their shared lists.
     * No request starts here; data comes from onResume.
     */
    private void initView(View view) {

        loadingDialog = new LoadingZoomDialog(getActivity());
        main_contacts_pull_refresh_list = (PullToRefreshListView) view.findViewById(R.id.main_contacts_pull_refresh_list);
        // Keeps the list scrollable while a refresh request is still in flight.
        main_contacts_pull_refresh_list.setScrollingWhileRefreshingEnabled(true);
        // Only the pull-from-start gesture is enabled, so onPullDownToRefresh is the refresh entry
        // point and onPullUpToRefresh stays empty.
        main_contacts_pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        main_contacts_pull_refresh_list.setOnRefreshListener(this);
        // The header and the adapter attach to this inner ListView, not to the wrapper.
        listView = main_contacts_pull_refresh_list.getRefreshableView();

        View viewhead = LayoutInflater.from(getActivity()).inflate(R.layout.list_head_meeting_new, null);
        // The header goes in before setAdapter below. The click handler later treats the first two
        // list positions as rows that are not meetings.
        listView.addHeaderView(viewhead);
        // On first creation the flag is still false, so every header listener is attached. Each
        // handler checks the flag again when it is clicked.
        if (!IsMeetingNoAvalable) {
            viewhead.findViewById(R.id.re_start).setOnClickListener(this);
            viewhead.findViewById(R.id.re_join).setOnClickListener(this);

            re_anpai = (LinearLayout) viewhead.findViewById(R.id.re_anpai);
            re_anpai.setOnClickListener(this);

            viewhead.findViewById(R.id.zoom_all_Meeting).setOnClickListener(this);
            viewhead.findViewById(R.id.userintro).setOnClickListener(this);
        }

        //创建RecyclerViewr会议数据
        meetingModuleList = new ArrayList<CommonMeeting>();
        // Seeds the strip with only the purchase tile, so a tile shows before getRoomList replies
        // or when it fails.
        CommonMeeting buycommon = new CommonMeeting();
        buycommon.setName(getString(R.string.zoom_tip_buy));
        buycommon.setViewType(MyMeetingAdapter.MyMeetingAdapter_tip_buy);
        meetingModuleList.add(buycommon);
        // The strip lives inside the list header, so it scrolls away with the list.
        recycler_view_test_rv = (RecyclerView) viewhead.findViewById(R.id.recycler_view_test_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//不设置默认纵向
        recycler_view_test_rv.setLayoutManager(layoutManager);
        recycler_view_test_rv.setHasFixedSize(true);
        myMeetingRecyclerViewAdapter = new MyMeetingRecyclerViewAdapter(getActivity(), meetingModuleList);
        recycler_view_test_rv.setAdapter(myMeetingRecyclerViewAdapter);
        //给RecyclerView添加分割线
        RecycleViewDivider dividerLine = new RecycleViewDivider(0);
        // Gap between tiles is 10 dp in pixels through dip2px. For example, density 3.0 gives 30
        // px.
        dividerLine.setSize(dip2px(getActivity(), 10));
        dividerLine.setColor(R.color.transparent);
        recycler_view_test_rv.addItemDecoration(dividerLine);


        // The adapter receives the shared meetingArrayList and reports swipe actions back through
        // onDeleted and startMeeting.
        meetingAdapter = new MeetingAdapter(getActivity(), meetingArrayList);
        meetingAdapter.setSwipeLayoutListener(this);
        listView.setAdapter(meetingAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!IsMeetingNoAvalable) {
                    Log.e("listView---onItemClick", "position:" + position);
                    // Positions 0 and 1 are not meetings. Position 2 maps to index 0 and position
                    // 5 to index 3.
                    if (position > 1) {
                        Meeting meeting = meetingArrayList.get(position - 1 - 1);
                        // Without an account there is no token for the details screen, so the tap
                        // is ignored.
                        if (myZoomAccount != null && meeting != null) {
                            Intent intent = new Intent(getActivity(), Zoom_MeetingDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("host_id", "" + meeting.getHost_id());
                            bundle.putString("meetingId", meeting.getMeetingId());
                            bundle.putString("topic", meeting.getTopic());
                            // When myShipAccount is null, the concatenation yields the text "null"
                            // as the name; the host id above behaves the same when it is null.
                            bundle.putString("myname", "" + (myShipAccount != null ? myShipAccount.getFullName() : null));
                            bundle.putString("zoomToken", myZoomAccount.getToken());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the data after returning from any of the screens
        // opened here.
        updateView();
    }

    /**
     * Starts three independent requests whose replies can arrive in any order. The room-strip
     * request is not started here; getmymeetingaccount's onFinish starts it.
     */
    private void updateView() {
        getcurrentaccount();
        getmymeetingaccount("",0);
        // myZoomAccount is read before the account request above has replied. The loading dialog
        // therefore shows only while no account has been loaded yet, as on the first load.
        if(myZoomAccount==null){
            getMeetings(true);
        }else{
            getMeetings(false);
        }
    }

    /**
     * Re-attaches the strip's click listener once per room-list request. Tiles dispatch on view
     * type: private and common rooms open the calendar screen with isprivate set to match, and the
     * purchase tile opens the upgrade web page.
     */
    private void setItemClick() {
        myMeetingRecyclerViewAdapter.setOnRecyclerViewListener(new OnRecyclerViewListener() {
            @Override
            public void onItemClick(int position) {
                if(!IsMeetingNoAvalable){
                    if(meetingModuleList!=null){
                        Log.e("gridView---onItemClick", "position:"+position);
                        // Positions past the end of the current tile list are ignored.
                        if(position <meetingModuleList.size()){
                            CommonMeeting commonMeeting = meetingModuleList.get(position);
                            int viewType = commonMeeting.getViewType();
                            // Both room types send the same extras: the account, the tile's host
                            // id, name and capacity. Only isprivate differs.
                            if (viewType == MyMeetingAdapter.MyMeetingAdapter_private) {
                                if(myZoomAccount!=null){
                                    Intent intent = new Intent(getActivity(), BaseZoomCalendarActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isprivate", true);
                                    bundle.putSerializable("myZoomAccount", myZoomAccount);
                                    bundle.putString("hostId", commonMeeting.getHostId());
                                    bundle.putString("name", commonMeeting.getName());
                                    bundle.putInt("capacity", commonMeeting.getCapacity());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } else if (viewType == MyMeetingAdapter.MyMeetingAdapter_common) {
                                if(myZoomAccount!=null) {
                                    Intent intent = new Intent(getActivity(), BaseZoomCalendarActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isprivate", false);
                                    bundle.putSerializable("myZoomAccount", myZoomAccount);
                                    bundle.putString("hostId", commonMeeting.getHostId());
                                    bundle.putString("name", commonMeeting.getName());
                                    bundle.putInt("capacity", commonMeeting.getCapacity());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }else if(viewType == MyMeetingAdapter.MyMeetingAdapter_tip_buy){
                                // The purchase tile also opens the upgrade page only once an
                                // account is loaded.
                                if(myZoomAccount!=null){
                                    Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(int position) {
                return false;
            }
        });
    }


    /**
     * 头部按钮点击 根据按钮跳转不同的窗口
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked header view's id. Every branch is skipped while the account is
        // unusable.
        if(!IsMeetingNoAvalable) {
            int clickid = v.getId();
            // Starting a meeting needs the account. meetingCreate posts a new meeting and then
            // either enters it or offers an upgrade.
            if (clickid == R.id.re_start) {
                if (myZoomAccount != null) {
                    meetingCreate();
                }
            } else if (clickid == R.id.re_join) {
                if (myZoomAccount != null) {
                    Intent intent = new Intent(getActivity(), AC_NativeStartZoom.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("zoomToken", myZoomAccount.getToken());
                    bundle.putString("fullname", "" + myZoomAccount.getFullName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else if (clickid == R.id.re_anpai) {
                // getRoomList sets the selected state. It is selected when the account has its own
                // room (capacity present and not "3") or when the server returned at least one
                // room. Selected opens the meeting list with isanpai set; unselected shows the
                // upgrade prompt instead.
                if (re_anpai.isSelected()) {
                    Intent intent = new Intent(getActivity(), ZoomAllMeetingsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isanpai", true);
                    bundle.putSerializable("myZoomAccount", myZoomAccount);
                    if (myShipAccount != null) {
                        bundle.putBoolean("hhAdmin", myShipAccount.isHhAdmin());
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // The first listener does nothing beyond the dialog's own handling. The second
                    // opens the upgrade page in the half-height web screen.
                    UtilsZoomTipDialog.showCommonMeetingDialog(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //cancel
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
                            Bundle bundle = new Bundle();
                            bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }, getString(R.string.continue_meeting), getString(R.string.up_meeting), getString(R.string.huiyi_tips2));
                }
            } else if (clickid == R.id.userintro) {
                // Opens the instructions page in the full web screen. This branch needs no
                // account.
                Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailWebActivity());
                Bundle bundle = new Bundle();
                bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/instruction");
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (clickid == R.id.zoom_all_Meeting) {
                // Unlike the schedule branch, this opens the all-meetings screen without isanpai
                // and whatever the re_anpai state. myZoomAccount may still be null here.
                Intent intent = new Intent(getActivity(), ZoomAllMeetingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myZoomAccount", myZoomAccount);
                if (myShipAccount != null) {
                    bundle.putBoolean("hhAdmin", myShipAccount.isHhAdmin());
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }

    }


    /**
     * 获取会议室列表
     */
    private void getRoomList() {
        // Each request in this class builds a fresh header map from the shared ConstantsZoomData
        // values; only changeMeetingStatus leaves out Sourcetype.
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

        // GETs meetingrooms and rebuilds the strip. getmymeetingaccount's onFinish is its only
        // caller, so the account fields read below hold whatever that request left.
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "meetingrooms", mapheaders,null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getRoomList--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // On failure the current tiles are redrawn unchanged; on the first load that is
                // just the purchase tile.
                myMeetingRecyclerViewAdapter.setList(meetingModuleList);
                myMeetingRecyclerViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getRoomList--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                try {
                    if (statusCode == 200) {
                        CommonMeetingPrase meetingPrase =(CommonMeetingPrase) HttpJsonZoomParser.getResponse(responseString, CommonMeetingPrase.class);
                        if (meetingPrase != null) {
                            ArrayList<CommonMeeting> arrayList = meetingPrase.getDatas();
                            if (arrayList != null) {
                                // The list is cleared only after a non-null room list has parsed,
                                // so an empty or unparsable body keeps the previous tiles.
                                meetingModuleList.clear();
                                // The account's own room goes first when capacity is non-null and
                                // not "3". Example: capacity "100" with two server rooms gives
                                // four tiles: my room with capacity 100, the two rooms, then the
                                // purchase tile. Capacity "3" with no rooms gives only the
                                // purchase tile and leaves re_anpai unselected.
                                if(myZoomAccount!=null&&!"3".equals(myZoomAccount.getCapacity())&&myZoomAccount.getCapacity()!=null){
                                    re_anpai.setSelected(true);
                                    CommonMeeting singleModule = new CommonMeeting();
                                    singleModule.setName(getString(R.string.my_meeting_room));
                                    singleModule.setViewType(MyMeetingAdapter.MyMeetingAdapter_private);
                                    if(myZoomAccount!=null){
                                        singleModule.setHostId(myZoomAccount.getHostId());
                                        // The capacity text becomes an int for the calendar
                                        // screen's capacity extra.
                                        singleModule.setCapacity(Integer.parseInt(myZoomAccount.getCapacity()));
                                    }
                                    // Index 0 keeps the private room ahead of the server rooms.
                                    meetingModuleList.add(0, singleModule);
                                    meetingModuleList.addAll(arrayList);
                                }else{
                                    // Without a private room, the schedule button is selected only
                                    // when the server returned at least one room.
                                    meetingModuleList.addAll(arrayList);
                                    if(arrayList.size()>0){
                                        re_anpai.setSelected(true);
                                    }else{
                                        re_anpai.setSelected(false);
                                    }
                                }

                                //添加购买项
                                CommonMeeting buycommon = new CommonMeeting();
                                // The purchase tile is appended after all rooms on every
                                // successful rebuild.
                                buycommon.setName(getString(R.string.zoom_tip_buy));
                                buycommon.setViewType(MyMeetingAdapter.MyMeetingAdapter_tip_buy);
                                meetingModuleList.add(buycommon);

                                myMeetingRecyclerViewAdapter.setList(meetingModuleList);
                                myMeetingRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFinish() {
                Log.e("onFinish", "getRoomList--AC_NativeZoom");
                // Attaching the listener in onFinish sets it after success and failure alike.
                setItemClick();
                super.onFinish();

            }
        });
    }

    /**
     * 获取系统账户
     */
    private void getcurrentaccount() {
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);
        // GETs currentuser and keeps the parsed user in myShipAccount. Failures are only logged,
        // so the previous value stays.
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "currentuser", mapheaders,null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getcurrentaccount--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getcurrentaccount--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == 200) {
                    try {
                        MyShipAccount mshipzoom = (MyShipAccount)HttpJsonZoomParser.getResponse(responseString,MyShipAccount.class);
                        if (mshipzoom != null) {
                            myShipAccount = mshipzoom;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * 获取会议账号 获取 host_id 、 capacity 等信息
     */
    private void getmymeetingaccount(String meetingId, final int meetingtype) {
        // The loading dialog appears only while no account is known and ConstantsZoomData.isLogin
        // is set, so later refreshes run without it.
        if(myZoomAccount==null&& ConstantsZoomData.isLogin){
            loadingDialog.show();
        }
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

        // Every outcome reaches onFinish, which starts getRoomList.
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "mymeetingaccount", mapheaders,null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getmymeetingaccount--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                // A 400 marks the account unusable. When the error key contains the mobile
                // NotBlank validation key, a prompt offers to open the bind-phone web page for a
                // result with request code 1103.
                if (statusCode == 400) {
                    IsMeetingNoAvalable=true;
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONObject error = jsonObject.getJSONObject("error");
                        String key = error.getString("key");
                        if (key.contains("apis.meetingaccount.validation.mobile.NotBlank")) {
                            UtilsZoomTipDialog.showPromptDialog(getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailWebActivity());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", UrlZoom.Base_Agent_Url + "#/my/bindphone");
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 1103);
                                }
                            }, getString(R.string.talk_later), getString(R.string.bind_now), getString(R.string.huiyi_tips));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONObject jsonObject = null;
                        String key = "";
                        // A 401 whose error key contains global.token.invalid goes to the callback
                        // registered on AppAccountZoomSdkBaseView, if there is one. Other codes
                        // are only logged, and this branch leaves the flag as it was.
                        if(statusCode==401){
                            jsonObject = new JSONObject(responseString);
                            JSONObject error = jsonObject.getJSONObject("error");
                            key = error.getString("key");
                            if (key.contains("global.token.invalid")) {
                                if(AppAccountZoomSdkBaseView.getZoomtokenInterfaceCcallBack()!=null){
                                    AppAccountZoomSdkBaseView.getZoomtokenInterfaceCcallBack().callbackZoomTokenInvalid(getActivity(),statusCode,responseString);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // 响应中含有会议令牌，不写入日志
                Log.e(TAG, "getmymeetingaccount--AC_NativeZoom-onSuccess-statusCode--: " + statusCode);
                // Only status 200 changes state. Other success codes leave both the account and
                // the flag as they were.
                if (statusCode == 200) {
                    try {
                        MyZoomAccount myZoom = (MyZoomAccount)HttpJsonZoomParser.getResponse(responseString,MyZoomAccount.class);
                        if (myZoom != null) {
                            myZoomAccount = myZoom;
                            // Also copies the full name into the shared
                            // ConstantsZoomData.NickName.
                            ConstantsZoomData.NickName=myZoomAccount.getFullName();
                            // The host id decides usability. An account without one still replaces
                            // myZoomAccount, but the click handlers are disabled.
                            if(myZoomAccount.getHostId()==null){
                                IsMeetingNoAvalable=true;
                            }else{
                                IsMeetingNoAvalable=false;
                            }
                        }else {
                            // When the parser returns null, clicks are disabled, but the previous
                            // myZoomAccount is kept.
                            IsMeetingNoAvalable=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();

                // The dialog is dismissed here as well as in onFailure, so it closes on every
                // outcome before the room request starts.
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                // Chained here so the strip is always built after the account request, whatever
                // its result.
                getRoomList();
            }
        });
    }

    /** 获取会议列表 */
    private void getMeetings(boolean isShowDialog) {
        // GETs meetings into meetingArrayList. Callers pass true only when no account has been
        // loaded yet.
        if(isShowDialog){
            loadingDialog.show();
        }
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "meetings", mapheaders,null,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getMeetings--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // A failed load empties the list instead of keeping stale rows.
                meetingArrayList.clear();
                meetingAdapter.setmListData(meetingArrayList);
                meetingAdapter.notifyDataSetChanged();

                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getMeetings--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == 200) {
                    try {
                        MeetingPrase meetingPrase = (MeetingPrase) HttpJsonZoomParser.getResponse(responseString, MeetingPrase.class);
                        if (meetingPrase != null) {
                            ArrayList<Meeting> arrayList = meetingPrase.getDatas();
                            if (arrayList != null) {
                                // Refilled in place, so the adapter keeps referring to the same
                                // list.
                                meetingArrayList.clear();
                                meetingArrayList.addAll(arrayList);

                                meetingAdapter.setmListData(meetingArrayList);
                                meetingAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the pull indicator and the loading dialog on every outcome.
                main_contacts_pull_refresh_list.onRefreshComplete();
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * 开始立刻会议
     */
    private void meetingCreate() {
        // Posts a new meeting with type 1 and option_jbh true, then enters it or offers an upgrade
        // depending on capacity. The start button calls it only after checking myZoomAccount.
        loadingDialog.show();
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);
        HashMap<String, Object> paramsEntity = new HashMap<String, Object>();
        paramsEntity.put("type", 1);
        paramsEntity.put("option_jbh", true);

        HttpUtil.postAndHeadersEntity(UrlZoom.DEFAULT_BASE_API_MALL, "meetings", mapheaders, paramsEntity, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "meetingCreate--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                try{
                    // A 400 is handled only for the exact key
                    // apis.meeting.validation.freeconcurrent.exceeded. It shows a dialog whose
                    // first button opens the upgrade page. Other 400 keys are only logged, and any
                    // other failure code shows a toast.
                    if(statusCode==400){
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONObject error = jsonObject.getJSONObject("error");
                        String key = error.getString("key");
                        if(key.equals("apis.meeting.validation.freeconcurrent.exceeded")){
                            UtilsZoomTipDialog.showCommonMeetingDialog(getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //去购买
                                    Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //取消
                                }
                            }, getString(R.string.confirm), getActivity().getString(R.string.cancel), getActivity().getString(R.string.huiyi_tips1));
                        }
                    }else{
                        Toast.makeText(getActivity(), "会议创建失败", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "meetingCreate--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Only 201 counts as created. The new meeting's id comes from the id field of the
                // response body.
                if (statusCode == 201) {
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    try
                    {
                        JSONObject json = new JSONObject(responseString);
                        // Final, so the dialog's continue listener can capture it and enter the
                        // same meeting later.
                        final String id = json.getString("id");
                        // Capacity above 3 enters the created meeting directly. At 3 or below, a
                        // dialog offers to continue or to upgrade first. For example, "100" starts
                        // at once and "3" shows the dialog. A null or non-numeric capacity is
                        // treated like 3 or below, so the dialog is shown.
                        if(isCapacityAboveThree(myZoomAccount.getCapacity())){
                            ZoomUtils.startMeetingJust(getActivity(),loadingDialog,myZoomAccount.getToken(),myZoomAccount.getHostId(),id);
                        }else{
                            UtilsZoomTipDialog.showCommonMeetingDialog(getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //进入会议
                                    ZoomUtils.startMeetingJust(getActivity(),loadingDialog,myZoomAccount.getToken(),myZoomAccount.getHostId(),id);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //去购买
                                    Intent intent = new Intent(getActivity(), AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }, getString(R.string.continue_create_meeting), getString(R.string.up_meeting), getString(R.string.huiyi_tips2));
                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other success code only closes the dialog.
                    Log.e("TAG", "---立即开会失败。。。。");
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                main_contacts_pull_refresh_list.onRefreshComplete();
                // Dismisses without checking isShowing, unlike the other branches.
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * parseInt rejects text such as " 5" with a space or "5.0", so these count as not above three,
     * the same as null.
     */
    private static boolean isCapacityAboveThree(String capacity) {
        try {
            return Integer.parseInt(capacity) > 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //比较两个时间 date
    public static int compare_date(String DATE1, String DATE2) {


        // The pattern ends in a literal ".0", so only text ending that way parses. HH reads the
        // hour as 0–23.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        // Returns 1 when DATE1 is later, -1 when earlier, and 0 when they are equal. A parse
        // failure, including null input, is printed and also yields 0, so 0 alone does not prove
        // equality.
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1 在dt2前");
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1在dt2后");
                return -1;
            } else {
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }


    /**
     * 删除预约会议
     *
     * @param postion
     * @param meetingId
     */
    private void deleteMeeting(final int postion, String meetingId) {
        // Sends DELETE to /meetings/{meetingId}. On 200 it removes the row at postion, the index
        // captured when the swipe fired. Failures are only logged, so the row stays. onFinish
        // closes the dialog and the pull indicator.
        loadingDialog.show();
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

        HttpUtil.deletetAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "/meetings/" + meetingId, mapheaders, null,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "deleteMeeting--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "deleteMeeting--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == 200) {
                    try {
                        // Removes by index, not by meeting id. Only a notify is needed, because
                        // the adapter holds this same list instance.
                        meetingArrayList.remove(postion);
                        meetingAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                loadingDialog.dismiss();
                main_contacts_pull_refresh_list.onRefreshComplete();
            }
        });
    }

    /**
     * Repeats updateView's three requests for a pull-down, including the dialog choice based on
     * whether an account is known.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        getcurrentaccount();
        getmymeetingaccount("",0);
        if(myZoomAccount==null){
            getMeetings(true);
        }else{
            getMeetings(false);
        }

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

    }

    /**
     * 会议列表---删除预约 子项
     *
     * @param position
     */
    @Override
    public void onDeleted(int position) {
        // position is used as a direct index into meetingArrayList. The deletion goes ahead only
        // with an account and a non-null meeting.
        Meeting meeting = meetingArrayList.get(position);
        if (myZoomAccount != null && meeting != null) {
            deleteMeeting(position, meeting.getMeetingId());
        }
    }

    /**
     * 会议列表开始会议
     *
     * @param position
     */
    @Override
    public void startMeeting(int position) {
        // position is a direct index into meetingArrayList. The meeting id and the shared loading
        // dialog go to ZoomUtils only when an account is loaded.
        Meeting meeting = meetingArrayList.get(position);
        if (myZoomAccount != null && meeting != null) {
            ZoomUtils.getMeetingDetails_beginMeetingVideo(getActivity(),loadingDialog,meeting.getMeetingId());
        }
    }


    /**
     * 会议 属性变更
     */
    private void changeMeetingStatus(String meetingId) {
        // GETs /meetings/{meetingId}/inprogress with only the Token and Source headers. The reply
        // is logged, the pull indicator is closed, and no field changes.
        Log.d(TAG,"--> changeMeetingStatus() meetingId = " + meetingId);
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);

        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "/meetings/"+meetingId+"/inprogress", mapheaders,null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "changeMeetingStatus--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "changeMeetingStatus--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                main_contacts_pull_refresh_list.onRefreshComplete();
            }
        });
    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Multiplies by display density and adds 0.5 before truncating, which rounds positive
        // results to the nearest pixel. For example, 10 dp at density 1.5 gives 15.5, which
        // truncates to 15. At density 2.75 it gives 27.5 + 0.5 = 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
