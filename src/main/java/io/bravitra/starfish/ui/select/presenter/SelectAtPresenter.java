/*
 * Loads the member IDs of one group or department for the view to pick from, either page by page
 * or filtered by search text. setContactKey must be called first, because the ID and type it
 * parses decide which endpoint getContactList calls. Browsing and searching each keep their own
 * ordered ID list plus a set that skips duplicates, and a first page resets both. A reply reaches
 * the view only if the presenter is still in the same mode (search text present or absent) when it
 * arrives, so the two lists are never mixed on screen. The instance registers on the event bus at
 * construction, and onDestroy unregisters it.
 */
package io.bravitra.starfish.ui.select.presenter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellFailed;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectAtPresenter {
    private IViewListener viewListener;

    /**
     * True until the first successful reply arrives; clearData sets it back.
     */
    private boolean isFirstLoading = true;
    /**
     * Key in the form id_type, which setContactKey splits into contactID and contactType.
     */
    private String contactKey;
    private long contactID;
    private int contactType;
    /**
     * Browsing results in server order. contactIDs mirrors this list so IDs repeated across pages
     * are skipped.
     */
    private ArrayList<Long> contactList = new ArrayList<>();
    private HashSet<Long> contactIDs = new HashSet<>();
    /**
     * Search results in server order, with searchIDs used the same way for deduplication.
     */
    private ArrayList<Long> searchList = new ArrayList<>();
    private HashSet<Long> searchIDs = new HashSet<>();
    /**
     * Non-empty text switches getContactList to the search endpoints and selects which list
     * getContactSize and the view use.
     */
    private String searchText = "";

    public SelectAtPresenter(IViewListener value) {
        viewListener = value;
        EventDelegate.register(this);
    }

    public void onDestroy() {
        EventDelegate.unregister(this);
    }

    public boolean isFirstLoading() {
        return isFirstLoading;
    }

    /**
     * Returns the size of whichever list matches the current mode, or 0 when that list is empty.
     */
    public int getContactSize() {
        if (CommonUtil.isValid(searchText)) {
            if (CommonUtil.isValid(searchList)) {
                return searchList.size();
            }
        } else {
            if (CommonUtil.isValid(contactList)) {
                return contactList.size();
            }
        }
        return 0;
    }

    /**
     * Returns to browse mode with no data, but keeps contactKey, contactID and contactType, so
     * getContactList can be called again right away.
     */
    public void clearData() {
        isFirstLoading = true;
        searchText = "";
        contactList.clear();
        contactIDs.clear();
        searchList.clear();
        searchIDs.clear();
    }

    public void setContactKey(String key) {
        this.contactKey = key;
        if (CommonUtil.isValid(contactKey)) {
            // For example, "42_1" gives contactID 42 and contactType 1. contactID is assigned
            // last, so a key without "_" or with a bad part leaves both previous values in place
            // and is only logged, although contactKey keeps the new string.
            String[] strings = this.contactKey.split("_");
            try {
                long id = Long.parseLong(strings[0]);
                contactType = Integer.parseInt(strings[1]);
                contactID = id;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    // Event bus subscription; nothing to handle.
    @SuppressWarnings("unused")
    public void onEvent(EventMaxwellFailed event) {
    }

    /**
     * Empty text returns to the cached browse list without a request, passing hasNew as true.
     * Non-empty text fetches up to 15 matches starting at page 1.
     */
    public void search(String value) {
        searchText = value;
        if (CommonUtil.isValid(value)) {
            getContactList(1, 15);
        } else {
            if (viewListener != null) {
                viewListener.updateContactList(contactList, true);
            }
        }
    }

    /**
     * Does nothing until a valid contactKey is set, and sends no request when contactType is
     * neither group nor department. Each callback captures page, so a page of 1 or less replaces
     * the list instead of appending to it.
     */
    public void getContactList(final int page, final int count) {
        if (!CommonUtil.isValid(contactKey)) {
            return;
        }
        if (CommonUtil.isValid(searchText)) {
            if (contactType == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()) {
                GroupManager.searchGroupMemberList(OrgPool.getInstance().getCurrentOrgID(), contactID, searchText, page, count, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        searchContactSuccess(strJsonData, page);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        loadContactFailed(errorCode);
                    }

                    @Override
                    public void onFinish() {
                        loadContactComplete();
                    }
                });
            } else if (contactType == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()) {
                DepartmentManager.searchDepartmentDetailMemberList(OrgPool.getInstance().getCurrentOrgID(), contactID, searchText, 0, page, count, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        searchContactSuccess(strJsonData, page);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        loadContactFailed(errorCode);
                    }

                    @Override
                    public void onFinish() {
                        loadContactComplete();
                    }
                });
            }
        } else {
            if (contactType == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()) {
                GroupManager.fetchGroupMemberList(OrgPool.getInstance().getCurrentOrgID(), contactID, page, count, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        loadContactSuccess(strJsonData, page);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        loadContactFailed(errorCode);
                    }

                    @Override
                    public void onFinish() {
                        loadContactComplete();
                    }
                });
            } else if (contactType == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()) {
                DepartmentManager.fetchDepartmentDetailMemberList(OrgPool.getInstance().getCurrentOrgID(), contactID, 0, page, count, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        loadContactSuccess(strJsonData, page);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        loadContactFailed(errorCode);
                    }

                    @Override
                    public void onFinish() {
                        loadContactComplete();
                    }
                });
            }
        }
    }

    /**
     * Reads the reply as comma-separated numeric IDs. For example, "5,7,5" on page 1 yields
     * searchList [5, 7]. hasNew stays false when every ID was already present.
     */
    private void searchContactSuccess(String strJsonData, int page) {
        isFirstLoading = false;
        boolean hasNew = false;
        if (searchList == null) {
            searchList = new ArrayList<>();
        }
        if (searchIDs == null) {
            searchIDs = new HashSet<>();
        }
        if (page <= 1) {
            searchList.clear();
            searchIDs.clear();
        }
        String[] idStrings = strJsonData.split(",");
        for (String idString : idStrings) {
            if (CommonUtil.isValid(idString)) {
                long id = Long.parseLong(idString);
                if (!searchIDs.contains(id)) {
                    searchIDs.add(id);
                    searchList.add(id);
                    hasNew = true;
                }
            }
        }
        // Skipped if the search text was cleared before this reply arrived, so browse data in the
        // view is not replaced by search results.
        if (viewListener != null && CommonUtil.isValid(searchText)) {
            viewListener.updateContactList(searchList, hasNew);
        }
    }

    /**
     * Uses the same parsing and deduplication as searchContactSuccess, but applied to the browse
     * list.
     */
    private void loadContactSuccess(String strJsonData, int page) {
        isFirstLoading = false;
        boolean hasNew = false;
        if (contactList == null) {
            contactList = new ArrayList<>();
        }
        if (contactIDs == null) {
            contactIDs = new HashSet<>();
        }
        if (page <= 1) {
            contactList.clear();
            contactIDs.clear();
        }
        String[] idStrings = strJsonData.split(",");
        for (String idString : idStrings) {
            if (CommonUtil.isValid(idString)) {
                long id = Long.parseLong(idString);
                if (!contactIDs.contains(id)) {
                    contactIDs.add(id);
                    contactList.add(id);
                    hasNew = true;
                }
            }
        }
        // The list is shown only while not searching, but it is still cached so that search with
        // empty text can show it later.
        if (viewListener != null && !CommonUtil.isValid(searchText)) {
            viewListener.updateContactList(contactList, hasNew);
        }
    }

    /**
     * An error code with no known message gives an empty string to the view.
     */
    private void loadContactFailed(int errorCode) {
        if (viewListener != null) {
            String errorStr = "";
            ErrorConfig.ErrorMessage errorMessage = ErrorConfig.getErrorMessage(errorCode);
            if (errorMessage != null) {
                errorStr = errorMessage.getErrorString();
            }
            viewListener.showErrorLayout(errorStr);
        }
    }

    /**
     * Each request's onFinish callback calls this to end the view's loading state.
     */
    private void loadContactComplete() {
        if (viewListener != null) {
            viewListener.showLoadingComplete();
        }
    }

    /**
     * updateContactList receives the presenter's own list object, which later pages keep changing.
     */
    public interface IViewListener {
        void updateContactList(ArrayList<Long> contactIds, boolean hasNew);
        void showErrorLayout(String errorStr);
        void showLoadingComplete();
    }
}
