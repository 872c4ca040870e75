/*
 * Runs three server searches for one key in parallel (members, groups/departments, and
 * conversations) and hands each result set to the view listener as its reply arrives. doSearch
 * records the key and resets the empty and failure sets. Each callback then compares its captured
 * key with searchKey, so replies for an older key are dropped. Successful replies are parsed with
 * Gson, matched to locally stored contacts through DataStore, deduplicated by key, and passed on
 * as parallel lists. Empty and failed searches are recorded by index, and the empty or error
 * layout appears only once all three searches land in the same set.
 */
package io.bravitra.starfish.ui.search.presenter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchCVSResult;
import io.bravitra.starfish.logic.model.json.SearchContactResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SearchAllPresenter {
    /**
     * Each search is identified by one of these indices inside searchEmpty and searchFail. There
     * are three of them, which is the size that checkEmptys and checkFails compare against.
     */
    private static final int INDEX_MEMBER = 0;
    private static final int INDEX_GROUP_DEP = 1;
    private static final int INDEX_MESSAGE = 2;

    private IViewListener viewListener;

    /**
     * Key of the latest doSearch call; callbacks compare their own key with it to tell current
     * replies from stale ones.
     */
    private String searchKey;
    /**
     * Indices of searches for the current key whose parsed reply had no data; being a HashSet,
     * repeated adds of one index count once.
     */
    private HashSet<Integer> searchEmpty;
    /**
     * Indices of searches for the current key whose request failed; cleared by each doSearch.
     */
    private HashSet<Integer> searchFail;

    public SearchAllPresenter(IViewListener value) {
        viewListener = value;
        searchEmpty = new HashSet<>();
        searchFail = new HashSet<>();
    }

    /**
     * Starts all three searches without waiting on any of them. Clearing both sets first keeps
     * outcomes of an earlier key from counting toward the three that checkEmptys or checkFails
     * need.
     */
    public void doSearch(String value) {
        searchKey = value;
        searchEmpty.clear();
        searchFail.clear();

        searchMember(value);
        searchGroupDep(value);
        searchMsg(value);
    }

    private void searchMember(final String tempKey) {
        long orgID = OrgPool.getInstance().getCurrentOrgID();
        // The key is captured as tempKey so the callback can tell whether doSearch has since moved
        // on to another key.
        SearchManager.searchMember(orgID, tempKey, 1, 4, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                // Drops replies for a key that is no longer current. For example, after searching
                // "an" and then "ann", a late reply for "an" returns here and touches neither the
                // view nor the empty set.
                if (!tempKey.equals(searchKey)) {
                    return;
                }
                // A reply that fails this check is neither shown nor recorded as empty, so for
                // this key the empty layout cannot be reached.
                if (CommonUtil.isValid(strJsonData)) {
                    try {
                        // Only fields marked with Gson's Expose annotation are filled from the
                        // JSON.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        SearchContactResult result = gson.fromJson(strJsonData,
                                SearchContactResult.class);
                        if (CommonUtil.isValid(result)) {
                            if (CommonUtil.isValid(result.data)) {
                                // keySet keeps one entry per contact key, and the first occurrence
                                // wins. contacts and matchNames grow together, so index i in one
                                // list matches index i in the other.
                                HashSet<String> keySet = new HashSet<>();
                                ArrayList<Contact> contacts = new ArrayList<>();
                                ArrayList<String> matchNames = new ArrayList<>();
                                for (SearchContactResult.SearchItem searchItem : result.data) {
                                    String key = searchItem.getKey();
                                    // addContact runs on every item before the duplicate check, so
                                    // repeated keys still get it.
                                    searchItem.addContact();
                                    if (!keySet.contains(key)) {
                                        keySet.add(key);
                                        Contact contact = DataStore.getContactByKey(key);
                                        // Items whose key has no local contact are skipped, so the
                                        // lists can be shorter than result.data.
                                        if (contact != null) {
                                            String name = contact.getName();
                                            // The display name is chosen in this order:
                                            // highlight.name first, then the first content entry,
                                            // then the stored contact name. For example, content
                                            // ["Ann Lee"] with no highlight gives the name "Ann
                                            // Lee".
                                            if (CommonUtil.isValid(searchItem.content)) {
                                                name = searchItem.content.get(0);
                                            }
                                            if (CommonUtil.isValid(searchItem.highlight)) {
                                                if (CommonUtil.isValid(searchItem.highlight.name)) {
                                                    name = searchItem.highlight.name.get(0);
                                                }
                                            }
                                            contacts.add(contact);
                                            matchNames.add(name);
                                        }
                                    }
                                }
                                if (viewListener != null) {
                                    viewListener.showMemberResult(searchKey, contacts, matchNames);
                                }
                            } else {
                                // Only a reply without data marks this search empty. A reply whose
                                // items all lack local contacts is still shown, just with empty
                                // lists.
                                searchEmpty.add(INDEX_MEMBER);
                                checkEmptys();
                            }
                        }
                    } catch (Exception e) {
                        // Parse or lookup errors are only logged, so the search then counts as
                        // neither shown, empty nor failed.
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Failures for stale keys are ignored so they cannot add to the current key's
                // failure count.
                if (tempKey.equals(searchKey)) {
                    searchFail.add(INDEX_MEMBER);
                    checkFails();
                }
            }
        });
    }

    /**
     * Follows the same flow as searchMember, but also collects one matched content string per
     * result.
     */
    private void searchGroupDep(final String tempKey) {
        long orgID = OrgPool.getInstance().getCurrentOrgID();
        SearchManager.searchGroupDep(orgID, tempKey, 1, 4, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                if (!tempKey.equals(searchKey)) {
                    return;
                }
                if (CommonUtil.isValid(strJsonData)) {
                    try {
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        SearchContactResult result = gson.fromJson(strJsonData,
                                SearchContactResult.class);
                        if (CommonUtil.isValid(result)) {
                            if (CommonUtil.isValid(result.data)) {
                                HashSet<String> keySet = new HashSet<>();
                                ArrayList<Contact> contacts = new ArrayList<>();
                                ArrayList<String> matchNames = new ArrayList<>();
                                ArrayList<String> matchContents = new ArrayList<>();
                                for (SearchContactResult.SearchItem searchItem : result.data) {
                                    String key = searchItem.getKey();
                                    searchItem.addContact();
                                    if (!keySet.contains(key)) {
                                        keySet.add(key);
                                        // These defaults apply when nothing below sets them. Each
                                        // new key adds exactly one entry to each of the three
                                        // lists, keeping them the same length.
                                        String name = "";
                                        String content = "";
                                        Contact contact = DataStore.getContactByKey(key);
                                        if (contact != null) {
                                            name = contact.getName();
                                            if (CommonUtil.isValid(searchItem.content)) {
                                                name = searchItem.content.get(0);
                                            }
                                            // When highlighted content exists without a
                                            // highlighted name, the name falls back to the stored
                                            // contact name rather than the content entry, and a
                                            // highlighted name overrides both. For example,
                                            // highlight.content ["Sales"] with content ["Ann"]
                                            // gives name = the contact's name and content =
                                            // "Sales".
                                            if (CommonUtil.isValid(searchItem.highlight)) {
                                                if (CommonUtil.isValid(searchItem.highlight.content)) {
                                                    content = searchItem.highlight.content.get(0);
                                                    if (!CommonUtil.isValid(searchItem.highlight.name)) {
                                                        name = contact.getName();
                                                    }
                                                }
                                                if (CommonUtil.isValid(searchItem.highlight.name)) {
                                                    name = searchItem.highlight.name.get(0);
                                                }
                                            }
                                        }
                                        contacts.add(contact);
                                        matchNames.add(name);
                                        matchContents.add(content);
                                    }
                                }
                                if (viewListener != null) {
                                    viewListener.showGroupDepResult(searchKey, contacts, matchNames, matchContents);
                                }
                            } else {
                                searchEmpty.add(INDEX_GROUP_DEP);
                                checkEmptys();
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (tempKey.equals(searchKey)) {
                    searchFail.add(INDEX_GROUP_DEP);
                    checkFails();
                }
            }
        });
    }

    /**
     * Searches conversations, grouping items by contact key so each contact contributes one row
     * that summarizes its hit count.
     */
    private void searchMsg(final String tempKey) {
        long orgID = OrgPool.getInstance().getCurrentOrgID();
        SearchManager.searchConversation(orgID, tempKey, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                if (!tempKey.equals(searchKey)) {
                    return;
                }
                if (CommonUtil.isValid(strJsonData)) {
                    try {
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        SearchCVSResult result = gson.fromJson(strJsonData,
                                SearchCVSResult.class);
                        if (CommonUtil.isValid(result.data)) {
                            // resultKeyMap holds every item per key, while resultKeyList keeps the
                            // keys in first-seen order, because HashMap iteration order is
                            // unspecified.
                            HashMap<String, ArrayList<SearchCVSResult.SearchItem>> resultKeyMap = new HashMap<>();
                            ArrayList<String> resultKeyList = new ArrayList<>();
                            for (SearchCVSResult.SearchItem searchItem : result.data) {
                                searchItem.addContact();
                                String key = searchItem.getKey();
                                // Items with a null key or no locally stored contact are dropped
                                // before grouping.
                                if (key != null && DataStore.getContactByKey(key) != null) {
                                    if (!resultKeyMap.containsKey(key)) {
                                        resultKeyMap.put(key, new ArrayList<SearchCVSResult.SearchItem>());
                                        resultKeyList.add(key);
                                    }
                                    resultKeyMap.get(key).add(searchItem);
                                }
                            }
                            ArrayList<Contact> contacts = new ArrayList<>();
                            ArrayList<String> matchStrings = new ArrayList<>();
                            ArrayList<SearchCVSResult.SearchItem> searchItems = new ArrayList<>();
                            // Only the first item in each key's group is used, and its count must
                            // be above zero. For example, items for keys A, B, A with A's first
                            // count 3 give one row for A labelled with 3, then a row for B if B's
                            // count is positive.
                            for (String key : resultKeyList) {
                                ArrayList<SearchCVSResult.SearchItem> messages = resultKeyMap.get(key);
                                if (CommonUtil.isValid(messages.size())) {
                                    SearchCVSResult.SearchItem searchItem = resultKeyMap.get(key).get(0);
                                    Contact contact = DataStore.getContactByKey(key);
                                    if (searchItem.count > 0 && contact != null) {
                                        contacts.add(contact);
                                        // The label is built from the hit count followed by a
                                        // fixed suffix.
                                        matchStrings.add(searchItem.count + "条相关聊天记录");
                                        searchItems.add(searchItem);
                                    }
                                }
                            }
                            // The view is called even when every key was filtered out, in which
                            // case it gets three empty lists.
                            if (viewListener != null) {
                                viewListener.showMsgResult(searchKey, contacts, matchStrings, searchItems);
                            }
                        } else {
                            searchEmpty.add(INDEX_MESSAGE);
                            checkEmptys();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (tempKey.equals(searchKey)) {
                    searchFail.add(INDEX_MESSAGE);
                    checkFails();
                }
            }
        });
    }

    /**
     * Shows the error layout only when all three indices are in searchFail. A mix of failures,
     * empties and results shows nothing from here or from checkEmptys.
     */
    private void checkFails() {
        if (CommonUtil.isValid(searchFail) && searchFail.size() == 3) {
            if (viewListener != null) {
                viewListener.showErrorLayout();
            }
        }
    }

    /**
     * Shows the empty layout only when every search for the current key returned a reply with no
     * data.
     */
    private void checkEmptys() {
        if (CommonUtil.isValid(searchEmpty) && searchEmpty.size() == 3) {
            if (viewListener != null) {
                viewListener.showEmptyLayout();
            }
        }
    }

    /**
     * Implemented by the view. Each show*Result call receives the search text plus parallel lists,
     * where index i of every list describes the same hit.
     */
    public interface IViewListener {
        void showMemberResult(String searchText, ArrayList<Contact> contacts, ArrayList<String> matchNames);
        void showGroupDepResult(String searchText, ArrayList<Contact> contacts,
                                ArrayList<String> matchNames, ArrayList<String> matchContents);
        void showMsgResult(String searchText, ArrayList<Contact> contacts,
                           ArrayList<String> matchStrings, ArrayList<SearchCVSResult.SearchItem> searchItems);
        void showErrorLayout();
        void showEmptyLayout();
    }
}
