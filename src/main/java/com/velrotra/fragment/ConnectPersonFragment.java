/*
 * Shows a pull-to-refresh list of contact persons fetched from the server, and opens the phone
 * dialer when an entry with a mobile number is tapped. Resuming the fragment, pressing retry on
 * the error view and pulling from the list end all call updateView, which switches to the list
 * layout and sends a GET request carrying a token read from shared preferences. The response
 * handler turns each group in "datas" into one entry per owner and installs a new adapter, or
 * switches to the empty or error layout based on the status and error key. initView must run
 * before any request, since the handler writes to the views it looks up.
 */
package com.velrotra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.galleren.xzt.app.https.HttpUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.privalio.ui.base.fragment.FragmentBase;
import com.privalio.ui.customize.CustomErrorView;
import com.velrotra.R;
import com.velrotra.activity.adapter.ConnectPersonAdapter;
import com.velrotra.entity.ConnectPerson;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectPersonFragment extends FragmentBase {
	private PullToRefreshListView listView;
	private ConnectPersonAdapter connectPersonAdapter;
	private static String TAG = ConnectPersonFragment.class.getName();
	/**
	 * Created empty on the first update and replaced as a whole on each successful load; the item
	 * click listener reads it by list position.
	 */
	private List<ConnectPerson> connectPersonList;
	/**
	 * Rebuilt in every updateView before the request, because getConnectPersons reads the token
	 * from it.
	 */
	private SharedPreferencesUtil spf;
	private LinearLayout emptyLayout;
	private CustomErrorView errorLayout;
	private RelativeLayout loadingLayout;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	private boolean isFirstLoading = true;
	public static final int PAGE_COUNT = 15;
	private long departmentID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载布局
		View view = inflater
				.inflate(R.layout.fragment_connetperson, container, false);
		// 初始化控件
		initView(view);
		return view;
	}

	/**
	 * Reloads on every resume, so the list is fetched again when the user comes back to this
	 * screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * @Description: 初始化控件
	 */
	private void initView(View v) {
		// The retry listener only works after init() has prepared the error view.
		errorLayout = (CustomErrorView) v.findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener()
        {
            @Override
            public void onRetry()
            {
                updateView();
            }
        });
		emptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
		listView = (PullToRefreshListView) v.findViewById(R.id.connet_person);
		// Only a pull from the bottom starts a refresh, and that refresh reloads the whole list
		// through updateView.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		loadingLayout = (RelativeLayout) v
				.findViewById(R.id.page_loading_layout);
		loadingView = (ImageView) v.findViewById(R.id.loading_icon);
		loadingAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.loading_anim);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// An entry whose mobile is the empty string ignores the tap; any other entry opens the
			// dialer with that number.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by one for the pull-to-refresh header
				if (!connectPersonList.get(position - 1).getMobile().equals(""))
					openPhoneNumber(connectPersonList.get(position - 1)
							.getMobile());
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				updateView();
			}
		});

	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call; the
	 * resolveActivity check skips the start when no app can handle the intent.
	 */
	public void openPhoneNumber(String phoneNumber) {

		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * The list layout is shown first, so an earlier empty or error state is cleared while the new
	 * request runs.
	 */
	private void updateView() {
		showDataLayout();
		isFirstLoading = true;

		if (connectPersonList == null) {
			connectPersonList = new ArrayList<ConnectPerson>();
		}
		spf = new SharedPreferencesUtil(getActivity());

		getConnectPersons();

	}

	private void getConnectPersons() {
		// A missing TOKEN preference sends an empty Token header; Source is always the same fixed
		// value.
		HashMap<String, String> mapheaders = new HashMap<String, String>();
		mapheaders.put("Token", spf.getString("TOKEN", ""));
		mapheaders.put("Source", "103");
		HttpUtil.getAndHeaders(Urls.BaseApiUrl, "sales/myhelps", mapheaders,
				null, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG,
								"getBaiDuUpLoadToken--AC_NativeZoom-onFailure-statusCode:responseString--: "
										+ statusCode + ":" + responseString);

						// On 404 the body's "error" field holds JSON text that is parsed a second
						// time; only the key "apis.sales.validation.notsalesmember" leads to the
						// empty layout. If the parse fails, the stack trace is printed and the
						// layout stays as it was.
						if (statusCode == 404) {

							try {
								String jError = new JSONObject(responseString)
										.getString("error");
								JSONObject joError = new JSONObject(jError);
								if (joError.getString("key").equals(
										"apis.sales.validation.notsalesmember")) {
									showEmptyLayout();
								} else {
									showErrorLayout();
								}

							} catch (Exception e) {

								e.printStackTrace();

							}
						} else
							showErrorLayout();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.e(TAG,
								"getBaiDuUpLoadToken--AC_NativeZoom-onSuccess-statusCode:responseString--: "
										+ statusCode + ":" + responseString);

						// Only Urls.OK is handled; any other success status leaves the views
						// unchanged.
						switch (statusCode) {
						case Urls.OK:
							try {
								JSONObject jsonObject = new JSONObject(
										responseString);
								JSONArray jsonArray = jsonObject
										.getJSONArray("datas");
								List<ConnectPerson> loadedList = new ArrayList<ConnectPerson>();
								// A missing "datas" makes getJSONArray throw into the catch below,
								// while an empty array shows the empty layout.
								if (jsonArray != null && jsonArray.length() > 0) {

									// Groups are flattened: datas [{name A, owners [x, y]}, {name
									// B, owners [z]}] gives three entries, A/x, A/y and B/z, each
									// with its group name.
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject connectPersonObject = jsonArray
												.getJSONObject(i);
										String name = connectPersonObject
												.optString("name");
										JSONArray owersJsonArray = connectPersonObject
												.getJSONArray("owners");

										for (int k = 0; k < owersJsonArray
												.length(); k++) {
											ConnectPerson connectPersons = new ConnectPerson();
											connectPersons.setName(name);
											// optString with a null fallback returns null only
											// when the key is absent, so an absent fullName
											// becomes "" and a present one is copied.
											connectPersons
													.setFullName(owersJsonArray
															.getJSONObject(k)
															.optString(
																	"fullName", null) == null ? ""
															: owersJsonArray
																	.getJSONObject(
																			k)
																	.optString(
																			"fullName"));

											connectPersons
													.setMobile(owersJsonArray
															.getJSONObject(k)
															.optString(
																	"mobile", null) == null ? ""
															: owersJsonArray
																	.getJSONObject(
																			k)
																	.optString(
																			"mobile"));

											// The avatar gets the Urls.PicUrl prefix only when the
											// key is present; otherwise it is "".
											connectPersons
													.setAvatar(owersJsonArray
															.getJSONObject(k)
															.optString(
																	"avatar", null) == null ? ""
															: Urls.PicUrl
																	+ owersJsonArray
																			.getJSONObject(
																					k)
																			.optString(
																					"avatar"));
											// An absent positionName, or one whose text is "null"
											// (what getString returns for a JSON null), is stored
											// as "".
											if (owersJsonArray.getJSONObject(k)
													.optString("positionName", null) == null
													|| owersJsonArray
															.getJSONObject(k)
															.getString(
																	"positionName")
															.equals("null"))
												connectPersons
														.setPositionName("");
											else
												connectPersons
														.setPositionName(owersJsonArray
																.getJSONObject(k)
																.getString(
																		"positionName"));
											loadedList
													.add(connectPersons);
										}
									}

									// If every group has an empty owners array, the new list is
									// empty yet the list layout stays visible.
									connectPersonList = loadedList;
									for (ConnectPerson s : connectPersonList) {
										Log.e(TAG, "对接人名称：" + s.getName()
												+ "--- 对接人名字： " + s.getFullName());
									}

									// A new adapter is built on every load, so no old rows remain
									// from an earlier response.
									connectPersonAdapter = new ConnectPersonAdapter(
											getActivity().getApplication(),
											connectPersonList);
									listView.setAdapter(connectPersonAdapter);
									connectPersonAdapter.notifyDataSetChanged();
								} else {
									showEmptyLayout();
								}

							} catch (Exception e) {

								e.printStackTrace();

							}
							break;
						default:
							break;
						}

					}

					// onFinish runs after both success and failure, so the refresh indicator
					// always stops.
					@Override
					public void onFinish() {
						super.onFinish();
						listView.onRefreshComplete();
					}

				});
	}

	/**
	 * Starts the animation loaded in initView each time the overlay is shown.
	 */
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.startAnimation(loadingAnimation);
	}

	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * The three show methods each make exactly one of the error view, the empty view and the list
	 * visible.
	 */
	private void showEmptyLayout() {
		errorLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void showDataLayout() {
		errorLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showErrorLayout() {
		errorLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

}
