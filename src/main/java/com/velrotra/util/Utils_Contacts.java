/*
 * Reads every phone-number row from the Android contacts provider and turns it into a
 * ContactsModel with a name, an index letter and a normalized mobile number. getPhoneContacts
 * queries rows sorted by sort key, strips spaces and a leading +86 or 86, and keeps only numbers
 * that pass checkPhone. Loading and success flags are written through SharedPreferencesUtil while
 * it runs. One shared instance comes from getContactsInstance, and each call replaces its list and
 * timing fields.
 */
package com.velrotra.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.velrotra.entity.ContactsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class Utils_Contacts {
	/**
	 * 人名
	 */
	private ArrayList<String> mContactsName= new ArrayList<String>();
	/**
	 * 联系人电话
	 */
	private ArrayList<String> mContactsNumber= new ArrayList<String>();

	private List<ContactsModel> contactsModels;

	private SharedPreferencesUtil sharedPreferences;
	private long startTime,endTime;

	private static final String[] PHONES_PROJECTION = new String[] {
			"display_name", "data1", "contact_id", "sort_key"};
	/**联系人显示名称**/
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	/**电话号码**/
	private static final int PHONES_NUMBER_INDEX = 1;
	/**联系人ID**/
	private static final int PHONES_CONTACT_ID_INDEX = 2;
	/**排序**/
	private static final int PHONES_SORT_KEY = 3;
	private static final String TAG="Utils_Contacts";

	private static Utils_Contacts mContacts;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static Utils_Contacts getContactsInstance() {
		if (mContacts != null)
			return mContacts;
		else
			mContacts = new Utils_Contacts();

		return mContacts;
	}

	/**得到手机通讯录联系人信息**/
	public List<ContactsModel> getPhoneContacts(Context mContext) {
		ContentResolver resolver = mContext.getContentResolver();
		sharedPreferences=new SharedPreferencesUtil(mContext);
		contactsModels=new ArrayList<>();
		Cursor phoneCursor = null;
		try {
			// 获取手机联系人
			phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,PHONES_PROJECTION, null, null,"sort_key");

			if (phoneCursor != null) {
				// This check moves the cursor onto the first row when one exists, so the cursor
				// has to be reset before the loop.
				Log.e("权限----",phoneCursor.moveToNext()+"");
				// 回到第一条之前，避免漏掉第一个联系人
				phoneCursor.moveToPosition(-1);
				while (phoneCursor.moveToNext()) {
					// Reset on every row, so the logged duration runs from the start of the last
					// row to the end of the loop; with no rows both times keep their earlier
					// values.
					startTime=System.currentTimeMillis();
					ContactsModel mContactsModel=new ContactsModel();
					// 得到手机号码
					String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);

					// 得到联系人名称
					String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
					//读取联系人ID（未使用）
					phoneCursor.getString(PHONES_CONTACT_ID_INDEX);
					// 得到sortKey
					String sortKey = getSortKey(phoneCursor.getString(PHONES_SORT_KEY));

					try {
						if (!TextUtils.isEmpty(phoneNumber)) {
							phoneNumber=phoneNumber.trim().replace(" ", "");

							Log.e("通讯录数据：", "姓名：" + contactName + "---手机号：" + phoneNumber);
							sharedPreferences.putBoolean("TAG_CONTACTS_ISLOADING",true);

							// Example: "+86 138 0013 8000" becomes "+8613800138000", the first "1"
							// is at index 3, and the result is "13800138000". A number with no "1"
							// throws here and the inner catch skips that row.
							if(phoneNumber.startsWith("+86") || phoneNumber.startsWith("86")){
								phoneNumber = phoneNumber.substring(phoneNumber.indexOf("1"), phoneNumber.length());
							}

							mContactsModel.setName(contactName);
							mContactsModel.setSortLetters(sortKey);
							mContactsModel.setPhoneNum(phoneNumber);
							mContactsModel.setEmail("");
							mContactsModel.setPositionId("");

							// Only strings of exactly 11 digits that begin with 1 are kept, so
							// landlines and numbers with dashes are dropped.
							if (checkPhone(mContactsModel.getPhoneNum())) {
								contactsModels.add(mContactsModel);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				endTime=System.currentTimeMillis();
				// Set only when the query returned a cursor and the loop ended without an
				// exception reaching the outer catch.
				sharedPreferences.putBoolean("TAG_CONTACTS_ISLOADINGSUCCESS",true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG","通讯录数据 Exception："+e.toString());
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}
			// Runs on success and after any exception, so the loading flag never stays true.
			sharedPreferences.putBoolean("TAG_CONTACTS_ISLOADING",false);
		}
		Log.e(TAG,"读取通讯录数据："+contactsModels.size()+"-----读取通讯录耗时："+(endTime-startTime));
		return contactsModels;
	}

	/**
	 * Takes the first character of the provider's sort key and uppercases it: "zhang" gives "Z",
	 * while a digit or a non-Latin character falls under "#".
	 */
	private String getSortKey(String sortKeyString) {
		// An empty or null sort key falls under "#".
		String sortKey = TextUtils.isEmpty(sortKeyString) ? "#" : sortKeyString.substring(0, 1).toUpperCase();
		if (sortKey.matches("[A-Z]")) {
			return sortKey;
		} else {
			return "#";
		}
	}

	public static boolean checkPhone(String phone) {
		Pattern p = Pattern.compile("1\\d{10}");
		Matcher matcher = p.matcher(phone);
		return matcher.matches();
	}

}
