/*
 * Lists device contacts stored in the local contacts database so the user can pick some and create
 * them as users of the current organization. onCreate loads the contacts and starts getOrgUsers.
 * It then calls initViews, which replaces contactsModels with copies sorted by pinyin and fills
 * the side bar's letter list. When the server's list of existing users arrives, contacts whose
 * name or mobile matches one are marked isAddInTo and the adapter is created; until then
 * contactsAdapter is null, so search and side bar touches do nothing and the send button only
 * shows a tip. Tapping a row adds an unmarked contact to the adapter's selection, and the send
 * button posts the selection to the batch create endpoint, finishing on success.
 */
package com.velrotra.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.velrotra.Contacts.db.ContactsDBHelperDao;
import com.velrotra.Contacts.db.ContactsDBHelperDaoImp;
import com.velrotra.R;
import com.velrotra.activity.adapter.ContactsAdapter;
import com.velrotra.commonData.CharacterParser;
import com.velrotra.commonData.PinyinComparator;
import com.velrotra.commonData.PinyinStringComparator;
import com.velrotra.entity.ContactsModel;
import com.velrotra.http.Urls;
import com.velrotra.util.GsonUtil;
import com.velrotra.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseContactsActivity extends BaseActivity {
    private static String TAG = EnterpriseContactsActivity.class.getName();
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private EditText et_search;
    private ContactsAdapter contactsAdapter;
    private CharacterParser characterParser;
    /**
     * Local contacts; replaced twice in onCreate, first by the database list and then by
     * initViews' sorted copies, and the adapter is built on whatever list it holds when
     * getOrgUsers succeeds.
     */
    private List<ContactsModel> contactsModels;
    /**
     * Users already in the organization, filled only from getOrgUsers' response and used just to
     * mark contacts.
     */
    private List<ContactsModel> serviceModels;
    private PinyinComparator pinyinComparator;
    private PinyinStringComparator pinyinStringComparator;

    /**
     * Distinct section letters for the side bar, "#" included; it is only appended to, never
     * cleared.
     */
    private List<String> letterList;
    private ContactsDBHelperDao mContactsDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_contacts_list);
        showToolbarLeftTextView();
        showToolbarRightTextView();
        setToolbarLeftText(R.string.back);
        setToolbarRightText(R.string.send_msg);
        setToolbarLeftTextViewListener(this);
        setToolbarRightTextViewListener(this);

        setToolbarLeftTextViewTag("TAG_LEFT_TEXTVIEW_CANCLE");
        setToolbarRightTextViewTag("TAG_RIGHT_TEXTVIEW_CONFIRM");

        setToolbarLeftTextViewColor(R.color.color_666666);
        setToolbarRightTextViewColor(R.color.color_009aff);

        toolbarTitle.setText(getString(R.string.addparterfromcontacts));
        toolbarTitle.setTextSize(18);

        contactsModels = new ArrayList<>();
        serviceModels = new ArrayList<>();
        // 初始化数据库操作对象
        mContactsDBHelper = new ContactsDBHelperDaoImp(getApplicationContext());

        contactsModels = mContactsDBHelper.getContactsModels();

        // The reply is handled in a callback, so the marking and the adapter see contactsModels as
        // it stands at that point, normally the sorted copies made by initViews.
        getOrgUsers();

        initViews();
    }

    @Override
    public void onClick(View view) {
        String tagString = (String) view.getTag();
        // Tags are set in onCreate; the left one closes the screen and the right one sends the
        // selection.
        switch (tagString) {
            case "TAG_LEFT_TEXTVIEW_CANCLE":
                finish();
                break;
            case "TAG_RIGHT_TEXTVIEW_CONFIRM":
                // The adapter exists only after getOrgUsers succeeded, so an early tap or an empty
                // selection shows the tip.
                if (contactsAdapter != null && contactsAdapter.getSelectedDatas().size() > 0) {
                    Log.e("选中的数据：",  contactsAdapter.getSelectedDatas().toString());
                    importContacts(contactsAdapter.getSelectedDatas());
                } else {
                    Toast.makeText(this, getString(R.string.contacts_tips), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Posts one request for the whole selection, with the stored TOKEN as the "Token" header and a
     * fixed "Source" header. The body is {"datas":[...]} with one map per contact holding
     * fullName, email, mobile, positionId and the stored ORGID as orgId; for example, two selected
     * contacts give a two-entry "datas" list in which both entries carry the same orgId.
     */
    private void importContacts(final List<ContactsModel> list) {
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");

        HashMap<String, Object> entityMap = new HashMap<>();
        List<HashMap<String, String>> listMap = new ArrayList<>();
        for (ContactsModel contactsModel : list) {
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("fullName", contactsModel.getName());
            paramMap.put("email", contactsModel.getEmail());
            paramMap.put("mobile", contactsModel.getPhoneNum());
            paramMap.put("positionId", contactsModel.getPositionId());
            paramMap.put("orgId", spf.getString("ORGID",""));
            listMap.add(paramMap);
        }
        entityMap.put("datas", listMap);

        Log.e("datas:", listMap.toString()+"----"+ GsonUtil.toJsonString(listMap));

        HttpUtil.postAndHeadersEntity(Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", ""),
                "/orgusers/batchCreateUser", mapheaders, entityMap, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("TAG", "importContacts---onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);

                        // The error body is read as JSON with an "error" object. Only the key for
                        // a failed mobile import shows a centred toast built from the error's
                        // message; other errors and unparsable bodies are only logged.
                        try {
                            JSONObject jException=new JSONObject(responseString);
                            JSONObject jError = jException.getJSONObject("error");
                            if (jError.getString("key").equals("apis.user.mobile.importfailed")) {
                                Toast mToast=Toast.makeText(EnterpriseContactsActivity.this,"错误：列表中"+jError.getString("message")+"用户已达到企业数量上限",Toast.LENGTH_SHORT);
                                mToast.setGravity(Gravity.CENTER,0,0);
                                mToast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("TAG", "importContacts---onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                        // Only a status equal to Urls.OK shows the success toast and closes the
                        // screen; other success codes leave it open with the selection unchanged.
                        if (statusCode == Urls.OK) {
                            Log.e("导入通讯录成功-----", statusCode + "");
                            Toast.makeText(EnterpriseContactsActivity.this, "导入成功", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Fetches the organization's current users with the same headers as importContacts and no
     * query parameters; the reply decides both the isAddInTo marks and when the list first
     * appears.
     */
    private void getOrgUsers() {
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");

        HttpUtil.getAndHeaders(Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", ""), "/orgusers/appsearch", mapheaders, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("TAG", "getOrgUsers---onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("TAG", "getOrgUsers---onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                // On any other status, and on failure, no adapter is set, so the list stays empty
                // and search keeps returning early.
                if (statusCode == Urls.OK) {
                    JSONObject dataJson;
                    JSONArray array;
                    try {
                        dataJson = new JSONObject(responseString);
                        // Each "datas" entry must have fullName and mobile. A missing field throws
                        // and is caught below; the contacts are listed all the same, marked as far
                        // as the marking got.
                        array = dataJson.getJSONArray("datas");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                ContactsModel model = new ContactsModel();
                                model.setName(array.getJSONObject(i).getString("fullName"));
                                model.setPhoneNum(array.getJSONObject(i).getString("mobile"));
                                serviceModels.add(model);
                            }
                        }
                        if (!serviceModels.isEmpty()) Log.e("获取用户信息成功-----", "" + serviceModels.get(0).getName());

                        // A contact counts as added when either its name or its mobile equals a
                        // server user's; for example, a contact that shares only its name with a
                        // server user who has another number is still marked. Every contact is
                        // compared with every server user, so the work grows with the product of
                        // the two counts.
                        for (ContactsModel model : contactsModels) {
                            for (ContactsModel serviceModel : serviceModels) {
                                if (model.getName().equals(serviceModel.getName()) || model.getPhoneNum().equals(serviceModel.getPhoneNum())) {
                                    model.isAddInTo = true;
                                }
                            }
                            Log.e("用户是否已添加-----", "" + model.isAddInTo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Built after the try block so the list still appears when parsing or marking
                    // throws.
                    contactsAdapter = new ContactsAdapter(EnterpriseContactsActivity.this, contactsModels);
                    sortListView.setAdapter(contactsAdapter);


                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private void initViews() {
        et_search = ((EditText) findViewById(R.id.search));
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each change; spaces are removed before searching, so "138 00" searches
                // for "13800".
                String searchStr = s.toString().replace(" ", "");
                // Always searches the full contactsModels rather than the last result, so deleting
                // characters widens the list again.
                search(searchStr, contactsModels);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        pinyinStringComparator = new PinyinStringComparator();

        letterList = new ArrayList<>();

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        // The copies carry name, phone, image, email, position and sort letter but not isAddInTo,
        // so the marks must be applied to the returned list, as getOrgUsers does when it runs
        // after this.
        contactsModels = filledData(contactsModels);

        // 根据a-z进行排序源数据
        Collections.sort(contactsModels, pinyinComparator);

        sideBar.setTextView(dialog);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactsAdapter == null ? -1 : contactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG,"当前位置："+position+"-----"+contactsAdapter.getDateList().get(position).getName());
                // Contacts already in the organization cannot be selected by tapping.
                if (!contactsAdapter.getDateList().get(position).isAddInTo) {
                    contactsAdapter.appendSelect(contactsAdapter.getDateList().get(position));
                }
                // The send button shows the selection count; for example, three chosen contacts
                // give the send text followed by "(3)". The colour is the same in both branches.
                if (contactsAdapter.getSelectedDatas().size()>0){
                    setToolbarRightTextString(getString(R.string.send_msg)+"("+contactsAdapter.getSelectedDatas().size()+")");
                    setToolbarRightTextViewColor(R.color.color_009aff);
                }else {
                    setToolbarRightTextString(getString(R.string.send_msg));
                    setToolbarRightTextViewColor(R.color.color_009aff);
                }
                contactsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 为ListView填充数据
     */
    private List<ContactsModel> filledData(List<ContactsModel> nameArrayList) {
        // Each copy's section letter is the upper-cased first character of its name's pinyin when
        // that is A to Z, otherwise "#". For example, a pinyin of "zhang" gives "Z", while an
        // empty pinyin or one starting with a digit gives "#". Each new letter is added once to
        // letterList, which is then sorted and handed to the side bar.
        List<ContactsModel> mSortList = new ArrayList<>();

        for (int i = 0; i < nameArrayList.size(); i++) {
            ContactsModel sortModel = new ContactsModel();
            sortModel.setName((nameArrayList.get(i).getName()));
            sortModel.setPhoneNum(nameArrayList.get(i).getPhoneNum());
            sortModel.setImageUrl(nameArrayList.get(i).getImageUrl());
            sortModel.setEmail(nameArrayList.get(i).getEmail());
            sortModel.setPositionId(nameArrayList.get(i).getPositionId());
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(nameArrayList.get(i).getName());
            String sortString = pinyin.isEmpty() ? "" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
                if (!letterList.contains(sortString.toUpperCase())) {
                    letterList.add(sortString.toUpperCase());
                }
            } else {
                sortModel.setSortLetters("#");
                if (!letterList.contains("#")) {
                    letterList.add("#");
                }
            }
            mSortList.add(sortModel);
        }
        // 根据a-z进行排序
        Collections.sort(letterList, pinyinStringComparator);
        sideBar.setLetterList(letterList);
        return mSortList;

    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        // With an empty filter the result is contactsModels itself, so the sort below reorders
        // that list in place; otherwise a contact matches when its name contains the filter or its
        // pinyin starts with it.
        List<ContactsModel> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = contactsModels;
        } else {
            filterDateList.clear();
            for (ContactsModel sortModel : contactsModels) {
                String name = sortModel.getName();
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        contactsAdapter.updateListView(filterDateList);
    }

    private void search(String searchStr, List<ContactsModel> allContacts) {
        List<ContactsModel> contactList = new ArrayList<>();

        // Input starting with 0, 1 or "+" is treated as a phone query: it matches a phone or name
        // substring and skips contacts with a null phone or name. Anything else matches a name
        // substring or a pinyin prefix. An empty string takes the second branch and matches every
        // contact, since every string contains "" and starts with it.
        if (searchStr.startsWith("0") || searchStr.startsWith("1") || searchStr.startsWith("+")) {
            for (ContactsModel contact : allContacts) {
                if (contact.getPhoneNum() != null && contact.getName() != null) {
                    if (contact.getPhoneNum().contains(searchStr) || contact.getName().contains(searchStr)) {
                        contactList.add(contact);
                    }
                }

            }

        }else {
            for (ContactsModel sortModel : allContacts) {
                String name = sortModel.getName();
                if (name.indexOf(searchStr.toString()) != -1 || characterParser.getSelling(name).startsWith(searchStr.toString())) {
                    contactList.add(sortModel);
                }
            }
        }
        // Results are dropped while the adapter does not exist yet.
        if (contactsAdapter == null) return;
        contactsAdapter.updateListView(contactList);
        contactsAdapter.notifyDataSetChanged();

    }

}
