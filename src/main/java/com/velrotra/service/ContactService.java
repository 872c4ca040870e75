/*
 * Started and bound service that keeps a copy of the phone's contacts in a local database. Each
 * onStartCommand starts a worker thread. If the table is empty, the thread imports contacts from
 * the phone. Otherwise it reimports when the stored import time is more than three days old or the
 * "Version" preference is not "version". Outcomes are recorded as boolean preferences. onBind also
 * binds with the incoming intent through Common_Utils.conn, which onUnbind releases.
 */
package com.velrotra.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velrotra.Contacts.db.ContactsDBHelperDao;
import com.velrotra.Contacts.db.ContactsDBHelperDaoImp;
import com.velrotra.entity.ContactsModel;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_Contacts;

import java.util.List;

public class ContactService extends Service {
	private static final String TAG = ContactService.class.getSimpleName();

	private final static String TAG_CONTACTS_ISLOADINGSUCCESS = "TAG_CONTACTS_ISLOADINGSUCCESS";
	private final static String TAG_CONTACTS_ISLOADINGFAILED = "TAG_CONTACTS_ISLOADINGFAILED";
	/**
	 * 1000*3600*24*3 = 259,200,000 ms, or three days, computed in int and below 2^31.
	 */
	private final static long CONTACTS_STORE_DURATION=1000*3600*24*3;
	private SharedPreferencesUtil spf;

	public class ContactsBinder extends Binder {
		public ContactService getService() {
			return ContactService.this;
		}
	}

	private ContactsDBHelperDao mContactsDBHelper;
	private ContactsBinder contactsBinder = new ContactsBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind");
		bindService(intent, Common_Utils.conn, Context.BIND_AUTO_CREATE);
		return contactsBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		unbindService(Common_Utils.conn);
		return super.onUnbind(intent);
	}

	public void getContactsModels() {

	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		// The DAO and preferences are built here, before any onStartCommand thread reads them.
		mContactsDBHelper = new ContactsDBHelperDaoImp(getApplicationContext());
		spf = new SharedPreferencesUtil(getApplicationContext());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand");
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.e("数据库版本：", "versionspf中数据库版本："+spf.getString("Version", ""));
				// An empty table means there has been no import yet, or the last import found no
				// contacts.
				if (mContactsDBHelper.getContactsModels().size()==0) {
					List<ContactsModel> listContacts = Utils_Contacts
							.getContactsInstance()
							.getPhoneContacts(getApplicationContext());
					if (listContacts != null && listContacts.size() > 0) {
						spf.putBoolean(TAG_CONTACTS_ISLOADINGSUCCESS, true);
						spf.putString("Version", "version");
						// This timestamp is what the staleness test in the else branch compares
						// against the current time.
						spf.putLong("CONTACTS_IMPORT_TIME", System.currentTimeMillis());
						mContactsDBHelper.saveContactsModels(listContacts);
					}
					else {
						spf.putBoolean(TAG_CONTACTS_ISLOADINGFAILED, true);
					}
				} else {
					// reload contacts when the stored copy is too old or from another version
					if (System.currentTimeMillis()-spf.getLong("CONTACTS_IMPORT_TIME", 0)>CONTACTS_STORE_DURATION||(!spf.getString("Version", "").equals("version"))) {
						spf.putLong("CONTACTS_IMPORT_TIME",0);
						// Old rows go before the new read, so if the read finds nothing, the table
						// stays empty and the next start takes the first-import branch.
						mContactsDBHelper.deleteContactModels(getApplicationContext());
						List<ContactsModel> listContacts = Utils_Contacts
								.getContactsInstance().getPhoneContacts(
										getApplicationContext());
						if (listContacts != null && listContacts.size() > 0) {
							spf.putBoolean(
									TAG_CONTACTS_ISLOADINGSUCCESS, true);
							spf.putString("Version", "version");
							spf.putLong("CONTACTS_IMPORT_TIME", System.currentTimeMillis());
							mContactsDBHelper.saveContactsModels(listContacts);
						}
						else {
							spf.putBoolean(
									TAG_CONTACTS_ISLOADINGFAILED, true);
						}
					}
				}

			}
		}).start();
		// Returns at once while the import continues on its own thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
