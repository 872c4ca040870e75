package com.velrotra.Contacts.db;

import android.content.Context;

import com.velrotra.entity.ContactsModel;

import java.util.List;

/**
 * name is the key for single-contact reads and updates. deleteContactModels removes the whole
 * database, not only the rows.
 */
public interface ContactsDBHelperDao {

	/**
	 * 将通讯录数据保存到本地数据库
	 * @param list
	 */
	void saveContactsModels(List<ContactsModel> list);

	/**
	 * 拿到所有的数据
	 * @return
	 */
	List<ContactsModel> getContactsModels();

	/**
	 * 根据name拿到一个数据
	 * @param name
	 * @return
	 */
	ContactsModel getContactModel(String name);

	/**
	 * 根据name，更新相应的数据
	 * @param name
	 * @param phoneNum
	 * @param sortKey
	 */
	void updateContactModel(String name, String phoneNum,String sortKey);

	/**
	 * 清除数据库的数据
	 * @param mContext
	 */
	void deleteContactModels(Context mContext);
}
