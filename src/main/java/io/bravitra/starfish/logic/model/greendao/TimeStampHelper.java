package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;

/**
 * Reads the stored last-modified values that conditional GETs send as If-Modified-Since. The
 * values live in the current org's database, so each org keeps its own.
 */
public class TimeStampHelper {

    /**
     * The stored value for the item, or null when there is none (or no org database is open);
     * RESTClient then sends the header without a value.
     */
    public static String getTimeStampByItemName(String itemName) {
        if (!CommonUtil.isValid(itemName)) {
            return null;
        }
        DaoSession daoSession = DatabaseManager.getUserOrgSession();
        if (daoSession == null) {
            return null;
        }
        TimeStamp timeStamp = daoSession.getTimeStampDao().load(itemName);
        if (timeStamp == null || !CommonUtil.isValid(timeStamp.getTimeStamp())) {
            return null;
        }
        return timeStamp.getTimeStamp();
    }
}
