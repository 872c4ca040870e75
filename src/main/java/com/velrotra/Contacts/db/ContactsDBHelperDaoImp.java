/*
 * Stores contacts in contacts_info through the shared ContactsDBHelper, using name as the lookup
 * key. saveContactsModels first reads the whole table. If the table is empty it inserts every
 * item; otherwise it looks each item up with getContactModel and either inserts it or overwrites
 * its number and sort key with updateContactModel. deleteContactModels removes the database file
 * rather than deleting rows.
 */
package com.velrotra.Contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrotra.entity.ContactsModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsDBHelperDaoImp implements ContactsDBHelperDao {
	private ContactsDBHelper mHelper = null;

	public ContactsDBHelperDaoImp(Context context) {
		mHelper = ContactsDBHelper.getInstance(context);
	}

	@Override
	public void saveContactsModels(List<ContactsModel> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values;


		// While the table is empty, names are not checked, so duplicate names in list become
		// separate rows.
		List<ContactsModel> list2=getContactsModels();
		if (null==list2 || list2.size()==0){
			for (ContactsModel info : list) {
				// Only phoneNumber, name and sortKey are written; email, userId, isAdd and flag
				// stay null.
				values = new ContentValues();
				values.put("phoneNumber", info.getPhoneNum());
				values.put("name", info.getName());
				values.put("sortKey", info.getSortLetters());

				// insert returns the new row id, or -1 on failure; the value is only printed.
				long num = db.insert("contacts_info", null, values);
				System.out.println("通信录插入数据：" + num);
			}

		}else {

			for (ContactsModel info : list) {
				ContactsModel model = getContactModel(info.getName());
				if (model == null) {
					values = new ContentValues();
					values.put("phoneNumber", info.getPhoneNum());
					values.put("name", info.getName());
					values.put("sortKey", info.getSortLetters());

					long num = db.insert("contacts_info", null, values);
					System.out.println("通信录插入数据+++++++++：" + num);
				} else {
					updateContactModel(info.getName(), info.getPhoneNum(),info.getSortLetters());
				}

			}
		}
	}

	@Override
	public List<ContactsModel> getContactsModels() {
		List<ContactsModel> list = new ArrayList<ContactsModel>();
		SQLiteDatabase database = mHelper.getReadableDatabase();

		String sql = "select * from contacts_info";
		Cursor cursor = database.rawQuery(sql, new String[] {});

		while (cursor.moveToNext()) {
			ContactsModel info = new ContactsModel(
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("phoneNumber")),
					cursor.getString(cursor.getColumnIndex("sortKey")));

			list.add(info);
		}
		cursor.close();
		return list;
	}

	@Override
	public ContactsModel getContactModel(String name) {
		// If several rows share the name, the loop keeps the last one; null means no row matched.
		ContactsModel model = null;
		SQLiteDatabase database = mHelper.getReadableDatabase();

		String sql = "select * from contacts_info where name=?";
		Cursor cursor = database.rawQuery(sql, new String[] { name });

		while (cursor.moveToNext()) {
			model = new ContactsModel(
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("phoneNumber")),
					cursor.getString(cursor.getColumnIndex("sortKey")));
		}
		cursor.close();
		return model;
	}

	@Override
	public void updateContactModel(String name, String phoneNum, String sortKey) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("phoneNumber", phoneNum);
        values.put("sortKey", sortKey);
		// Changes every row with this name; a name with no row changes nothing.
		db.update("contacts_info", values, "name=?", new String[] { name });
	}

	@Override
	public void deleteContactModels(Context mContext) {
		// Closing first releases the open connection before the file is removed; the helper stays
		// cached, so the next get...Database call recreates the file and table through onCreate.
		mHelper.close();
		mContext.deleteDatabase(mHelper.getDatabaseName());
	}
}
