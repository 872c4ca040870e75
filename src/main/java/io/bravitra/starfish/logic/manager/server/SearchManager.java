/*
 * Sends search requests (messages, contacts, members, groups with departments, and conversations)
 * to the server through the shared RESTClient singleton. Each method checks the organization id
 * and query with CommonUtil.isValid, URL-encodes the query as UTF-8, asks NetConfig for the
 * endpoint URL and queues a request that reports back to the caller's AsyncCallback. When the
 * check fails, no request is sent and the callback only receives onFinish, so callers must not
 * wait for onSuccess or onFailure in that case.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.NetConfig;

import java.net.URLEncoder;

public class SearchManager {

    /**
     * Numeric search type codes placed into request URLs: SEARCH_TYPE_MESSAGE goes to the
     * message-search URL builders, the rest to the search type argument of NetConfig.getSearchUrl.
     */
    public static final int SEARCH_TYPE_MESSAGE = 1;
    public static final int SEARCH_TYPE_CONTACT = 100;
    public static final int SEARCH_TYPE_MEMBER = 101;
    public static final int SEARCH_TYPE_GROUP = 102;
    public static final int SEARCH_TYPE_GROUP_AND_DEP = 109;


    /**
     * Searches messages of one conversation, paged by page_num and page_size, with the type fixed
     * to SEARCH_TYPE_MESSAGE.
     */
    public static void searchMessage(long org_id, long conversation_id, String q, int page_num, int page_size, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                // The query is encoded before it goes into the URL, so a space or an ampersand
                // cannot break the query string; for example "a b" becomes "a+b".
                String search_url = NetConfig.getCVSMessageSearchUrl(org_id, conversation_id, URLEncoder.encode(q, "UTF-8"), SEARCH_TYPE_MESSAGE, page_num, page_size);
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                // A rejected org_id or query ends the call with onFinish alone, which lets a
                // caller clear a loading state without a result.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            // An exception thrown while building or sending the request is only logged, and the
            // callback receives none of its methods on this path.
            Logger.logException(e);
        }
    }

    /**
     * Same flow as the overload above, but it also passes toType and builds its URL with the V2
     * message-search builder.
     */
    public static void searchMessage(long org_id, long conversation_id, int toType, String q, int page_num, int page_size, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                String search_url = NetConfig.getCVSMessageSearchV2Url( org_id,  conversation_id, toType,  URLEncoder.encode(q, "UTF-8"), SEARCH_TYPE_MESSAGE, page_num, page_size);
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            Logger.logException(e);
        }
    }


    /**
     * Searches contacts by passing SEARCH_TYPE_CONTACT (100) to the shared search URL.
     */
    public static void searchContact(long org_id, String q, int page_num, int page_size, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                String search_url = NetConfig.getSearchUrl(org_id, URLEncoder.encode(q, "UTF-8"), SEARCH_TYPE_CONTACT, page_num, page_size);
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Searches members with SEARCH_TYPE_MEMBER (101); apart from the type code it matches
     * searchContact.
     */
    public static void searchMember(long org_id, String q, int page_num, int page_size, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                String search_url = NetConfig.getSearchUrl(org_id, URLEncoder.encode(q, "UTF-8"), SEARCH_TYPE_MEMBER, page_num, page_size);
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Searches groups and departments together with SEARCH_TYPE_GROUP_AND_DEP (109).
     */
    public static void searchGroupDep(long org_id, String q, int page_num, int page_size, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                String search_url = NetConfig.getSearchUrl(org_id, URLEncoder.encode(q, "UTF-8"), SEARCH_TYPE_GROUP_AND_DEP, page_num, page_size);
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Searches conversations by name or text; unlike the other methods it sends no type code and
     * no paging.
     */
    public static void searchConversation(long org_id, String q, AsyncCallback callback){
        try {
            if (CommonUtil.isValid(org_id) && CommonUtil.isValid(q)) {
                String search_url = NetConfig.getCVSSearchUrl(org_id, URLEncoder.encode(q, "UTF-8"));
                RequestBody requestBody = new RequestBody(1, search_url, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            }else{
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }catch(Exception e){
            Logger.logException(e);
        }
    }
}
