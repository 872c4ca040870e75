/*
 * Orders contacts by their sort letter, handing letters that differ to PinyinStringComparator.
 */
package com.velrotra.commonData;

import com.velrotra.entity.ContactsModel;

import java.util.Comparator;

/**
 * 按联系人的首字母排序："@" 在最前，"#" 在最后，其余按字母顺序（见 PinyinStringComparator）。
 */
public class PinyinComparator implements Comparator<ContactsModel> {
    private final PinyinStringComparator letters = new PinyinStringComparator();

    @Override
    public int compare(ContactsModel o1, ContactsModel o2) {
        // 同一字母视为相等，保持原有顺序
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        }
        return letters.compare(o1.getSortLetters(), o2.getSortLetters());
    }
}
