/*
 * Keeps an in-memory cache of AppAccount objects for the current org, keyed by account id and held
 * through soft references, with the per-org database sessions behind it. Lookups for the current
 * org check the cache first, then load from the DAO and cache the result. Lookups and writes for
 * any other org go straight to that org's session and are never cached. Soft references cleared by
 * the garbage collector arrive on releaseQueue, and cleanCache drops their map entries before each
 * id lookup. A separate saveLock guards a per-org batch of accounts that a timer writes to the
 * database one second after the first pending save.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.AppAccountDao;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.item.Contact;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single shared instance is reached through getInstance, since the constructor is private.
 */
public class AppAccountPool {
    private static final String TAG = AppAccountPool.class.getSimpleName();

    /**
     * Maps an account id to a soft reference. An entry can outlive its referent until cleanCache
     * runs, so readers check get() != null before using it.
     */
    private HashMap<Long,AppAccountRef> appAccountMap;
    /**
     * Every AppAccountRef is registered with this queue, so the garbage collector enqueues a
     * reference once it clears it.
     */
    private ReferenceQueue<AppAccount> releaseQueue;
    /**
     * Guards appAccountMap and releaseQueue. It must be reentrant because addAppAccount and
     * updateAppAccount hold it while calling getAppAccountByID, and that call takes it again, as
     * does cleanCache.
     */
    private ReentrantLock lock;

    /**
     * Accounts queued by saveAppAccount, grouped by org id and guarded by saveLock.
     */
    private HashMap<Long, ArrayList<AppAccount>> pendingSaveAppAccounts;
    private Lock saveLock;
    /**
     * Non-null only while a flush is scheduled. The flush task sets it back to null so the next
     * save schedules a new one.
     */
    private Timer saveTimer;

    private static AppAccountPool instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppAccountPool getInstance() {
        if (instance == null) {
            instance = new AppAccountPool();
        }
        return instance;
    }

    private AppAccountPool() {
        appAccountMap = new HashMap<>();
        releaseQueue = new ReferenceQueue<>();
        lock = new ReentrantLock();

        pendingSaveAppAccounts = new HashMap<>();
        saveLock = new ReentrantLock();
    }

    /**
     * Clears only the cache; pending saves are left alone. A fresh queue replaces the old one, so
     * references still registered with the old queue are never polled and cannot remove entries
     * added after the reset.
     */
    public void reset(){
        lock.lock();
        try {
            appAccountMap.clear();
            releaseQueue = new ReferenceQueue<AppAccount>();
        }finally {
            lock.unlock();
        }
    }

    /**
     * getAppAccountByID also loads and caches an account that exists only in the database, so the
     * merge branch covers stored accounts too. Only when no copy exists anywhere is the incoming
     * object itself cached and saved.
     */
    public void addAppAccount(AppAccount newAppAccount){
        lock.lock();
        try {
            AppAccount appAccount = getAppAccountByID(newAppAccount.getId());
            if(appAccount != null){
                appAccount.addFromAppAccount(newAppAccount);

                appAccount.saveToDB();
            } else {
                appAccount = newAppAccount;
                AppAccountRef ref = new AppAccountRef(appAccount, releaseQueue);
                appAccountMap.put(appAccount.getId(), ref);

                appAccount.saveToDB();
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Same flow as addAppAccount, except that an existing copy is merged with
     * updateFromAppAccount.
     */
    public void updateAppAccount(AppAccount newAppAccount){
        lock.lock();
        try {
            AppAccount appAccount = getAppAccountByID(newAppAccount.getId());
            if(appAccount != null){
                appAccount.updateFromAppAccount(newAppAccount);

                appAccount.saveToDB();
            } else {
                appAccount = newAppAccount;
                AppAccountRef ref = new AppAccountRef(appAccount, releaseQueue);
                appAccountMap.put(appAccount.getId(), ref);

                appAccount.saveToDB();
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * For an org other than the current one, nothing is cached and no pool lock is taken. The
     * stored copy is loaded, merged and written back with saveToDB(orgID).
     */
    public void addAppAccount(long orgID,AppAccount newAppAccount){
        if(orgID == OrgPool.getInstance().getCurrentOrgID()){
            addAppAccount(newAppAccount);
        }else {
            AppAccount appAccount = getAppAccountByID(orgID,newAppAccount.getId());

            if(appAccount != null){
                appAccount.addFromAppAccount(newAppAccount);

                appAccount.saveToDB(orgID);
            } else {
                appAccount = newAppAccount;

                appAccount.saveToDB(orgID);
            }
        }
    }

    /**
     * For an org other than the current one, works like the add variant but merges with
     * updateFromAppAccount.
     */
    public void updateAppAccount(long orgID,AppAccount newAppAccount){
        if(orgID == OrgPool.getInstance().getCurrentOrgID()){
            updateAppAccount(newAppAccount);
        }else {
            AppAccount appAccount = getAppAccountByID(orgID,newAppAccount.getId());

            if(appAccount != null){
                appAccount.updateFromAppAccount(newAppAccount);

                appAccount.saveToDB(orgID);
            } else {
                appAccount = newAppAccount;

                appAccount.saveToDB(orgID);
            }
        }
    }

    /**
     * Parses keys of the form "<id>_<type>", for example "42_3" gives (42, 3). Any other number of
     * parts returns null, and a part that is not numeric makes parseLong or parseInt throw
     * NumberFormatException.
     */
    private AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String key){
        String[] strings = key.split("_");
        if (CommonUtil.isValid(strings) && strings.length == 2) {
            return new AbstractMap.SimpleEntry<>(Long.parseLong(strings[0]), Integer.parseInt(strings[1]));
        }

        return null;
    }

    /**
     * Returns true only when the key's type equals the ordinal of CONTACT_APP_ACCOUNT and the id
     * is either a key in the cache map or loadable from the current org's database.
     */
    public boolean isExist(String key){
        boolean isExist = false;
        if(!CommonUtil.isValid(key))return isExist;

        AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(key);

        if(info != null
                && info.getValue() == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()){
            lock.lock();
            try {
                if(appAccountMap.containsKey(info.getKey())){
                    isExist = true;
                }else{
                    DaoSession ds = DatabaseManager.getUserOrgSession();
                    // These early returns sit inside the try block, so the finally block still
                    // releases the lock.
                    if(ds == null)return isExist;

                    AppAccountDao appAccountDao = ds.getAppAccountDao();
                    if(appAccountDao == null)return isExist;

                    AppAccount appAccount = appAccountDao.load(info.getKey());
                    if(appAccount != null){
                        isExist = true;
                    }
                }
            }finally {
                lock.unlock();
            }
        }

        return isExist;
    }

    /**
     * For any other org this checks that org's database only; the cache belongs to the current
     * org.
     */
    public boolean isExist(long orgID,String key){
        boolean isExist = false;

        if(orgID == OrgPool.getInstance().getCurrentOrgID()){
            isExist = isExist(key);
        }else{
            if (!CommonUtil.isValid(key))return isExist;

            AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(key);

            if(info != null
                && info.getValue() == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()){
                DaoSession ds = DatabaseManager.getUserOrgSession(orgID);
                if(ds != null){
                    AppAccountDao appAccountDao = ds.getAppAccountDao();
                    if(appAccountDao != null){
                        AppAccount appAccount = appAccountDao.load(info.getKey());
                        if(appAccount != null){
                            isExist = true;
                        }
                    }
                }
            }
        }

        return isExist;
    }

    /**
     * Drains every enqueued reference. The stored key is used because the referent is already
     * gone.
     */
    private void cleanCache(){
        lock.lock();
        try {
            AppAccountRef ref;
            while((ref = (AppAccountRef)releaseQueue.poll()) != null){
                appAccountMap.remove(ref.key);
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * For example, a key of "42_" followed by the ordinal of CONTACT_APP_ACCOUNT resolves to
     * getAppAccountByID(42). Keys of any other contact type return null.
     */
    public AppAccount getAppAccountByKey(String key){
        AppAccount appAccount = null;

        if (!CommonUtil.isValid(key))return appAccount;

        AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(key);

        if(info != null
                && info.getValue() == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()){
            appAccount = getAppAccountByID(info.getKey());
        }

        return appAccount;
    }

    public AppAccount getAppAccountByID(long appAccountID){
        AppAccount appAccount;

        // Runs before taking the lock; cleanCache locks on its own.
        cleanCache();

        lock.lock();
        try {
            // A hit needs both a map entry and a live referent. Otherwise the account is loaded
            // from the current org's DAO and re-cached under a new reference.
            if(appAccountMap.containsKey(appAccountID) && appAccountMap.get(appAccountID).get() != null){
                appAccount = appAccountMap.get(appAccountID).get();
            } else{
                appAccount = null;
                DaoSession daoSession = DatabaseManager.getUserOrgSession();
                AppAccountDao appAccountDao = daoSession == null ? null : daoSession.getAppAccountDao();
                if (appAccountDao != null) {
                    appAccount = appAccountDao.load(appAccountID);
                    if (appAccount != null) {
                        AppAccountRef ref = new AppAccountRef(appAccount, releaseQueue);
                        appAccountMap.put(appAccount.getId(), ref);
                    }
                }
            }
        }finally {
            lock.unlock();
        }

        // The warning is logged after the lock is released.
        if(appAccount == null)Logger.w(TAG, "get appAccount is null, appAccount id:" + appAccountID);

        return appAccount;
    }

    /**
     * For the current org this delegates to the cached lookup. For any other org it loads straight
     * from that org's session and returns early when found, so the warning is logged only on a
     * miss.
     */
    public AppAccount getAppAccountByID(long orgID, long appAccountID){
        AppAccount appAccount = null;

        if(orgID == OrgPool.getInstance().getCurrentOrgID()){
            appAccount = getAppAccountByID(appAccountID);
        }else{
            DaoSession ds = DatabaseManager.getUserOrgSession(orgID);
            if(ds != null){
                AppAccountDao appAccountDao = ds.getAppAccountDao();
                if(appAccountDao != null){
                    appAccount = appAccountDao.load(appAccountID);
                    if(appAccount != null){
                        return appAccount;
                    }
                }
            }

            Logger.w(TAG, "get appAccount is null, appAccount id:" + appAccountID + ", orgID:" + orgID);
        }

        return appAccount;
    }

    /**
     * Builds the list from the whole database table, not from the cache, so accounts held only in
     * the cache are not included. For each stored id the cached instance is preferred, so callers
     * get the same object the pool hands out. The set skips repeated ids, and an empty list is
     * returned when no session or DAO is available.
     */
    public ArrayList<AppAccount> getAppAccountList(boolean isSort){
        ArrayList<AppAccount> appAccountList = new ArrayList<>();
        HashSet<Long> appAccountIDs = new HashSet<>();

        lock.lock();
        try {
            List<AppAccount> temp;

            DaoSession ds = DatabaseManager.getUserOrgSession();
            if(ds == null)return appAccountList;

            AppAccountDao appAccountDao = ds.getAppAccountDao();
            if(appAccountDao == null)return appAccountList;

            temp = appAccountDao.loadAll();
            if(CommonUtil.isValid(temp)) {
                for (AppAccount item : temp) {
                    if(!appAccountIDs.contains(item.getId())) {
                        appAccountIDs.add(item.getId());
                    }else{
                        continue;
                    }

                    if(appAccountMap.containsKey(item.getId()) && appAccountMap.get(item.getId()).get() != null) {
                        appAccountList.add(appAccountMap.get(item.getId()).get());
                    }else{
                        appAccountList.add(item);
                    }
                }
            }
        }finally {
            lock.unlock();
        }

        // Sorting runs on the local list after the lock is released.
        if(isSort){
            sortArrayList(appAccountList);
        }

        return appAccountList;
    }

    private void sortArrayList(ArrayList<AppAccount> appAccounts){
        Collections.sort(appAccounts, new SortUtil.OrderFieldComparator());
    }

    /**
     * Accounts that fail isValid are ignored. The first save after an idle period creates the
     * timer, and later saves within that second only join the batch.
     */
    public void saveAppAccount(long orgId, AppAccount appAccount){
        if(!CommonUtil.isValid(appAccount))return;

        saveLock.lock();
        try {
            if (!pendingSaveAppAccounts.containsKey(orgId)) {
                pendingSaveAppAccounts.put(orgId, new ArrayList<AppAccount>());
            }

            pendingSaveAppAccounts.get(orgId).add(appAccount);

            // Pending saves are batched and written per org after a short delay
            if(saveTimer == null){
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The snapshot shares the same list objects. Clearing
                        // pendingSaveAppAccounts afterwards removes only the map entries, not
                        // those lists.
                        HashMap<Long, ArrayList<AppAccount>> items = new HashMap<>();

                        saveLock.lock();
                        try {
                            if(CommonUtil.isValid(pendingSaveAppAccounts)) {
                                for (long orgID : pendingSaveAppAccounts.keySet()) {
                                    items.put(orgID, pendingSaveAppAccounts.get(orgID));
                                }
                            }

                            pendingSaveAppAccounts.clear();
                            // The one-shot task cancels its own timer so the timer thread ends.
                            // Nulling the field lets the next save start a fresh timer.
                            saveTimer.cancel();
                            saveTimer = null;
                        }finally {
                            saveLock.unlock();
                        }

                        // Database writes run outside saveLock, so new saves can queue while the
                        // flush is writing. Each org's list goes in one insertOrReplaceInTx call,
                        // and orgs with no session are skipped.
                        if(CommonUtil.isValid(items)) {
                            for (long orgID : items.keySet()) {
                                DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                if (daoSession != null) {
                                    AppAccountDao appAccountDao = daoSession.getAppAccountDao();
                                    appAccountDao.insertOrReplaceInTx(items.get(orgID));
                                }
                            }
                        }

                        items.clear();
                    }
                },1000);
            }
        }finally {
            saveLock.unlock();
        }
    }

    /**
     * Keeps the id next to the soft reference because get() returns null once the referent is
     * cleared, and cleanCache still needs the id to remove the map entry.
     */
    private class AppAccountRef extends SoftReference<AppAccount>{
        private Long key = -1L;
        public AppAccountRef(AppAccount appAccount, ReferenceQueue<AppAccount> q) {
            super(appAccount, q);
            this.key = appAccount.getId();
        }
    }
}
