/*
 * Fetches the current user for a token on a new background thread, then passes the response string
 * to a Handler, which prints it. getUser starts the thread, which calls getCurrentUser, puts the
 * result in a Bundle under "value" and posts it.
 */
package com.velrotra.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velrotra.http.HttpUtils;

public class GetCurrentUser {
    /**
     * The no-argument Handler uses the looper of the thread that creates this object, so the
     * object must be created on a looper thread such as the main thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = msg.getData().getString("value");
            System.out.println("结果："+result);

        }
    };
    public void getUser(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reusult =getCurrentUser(token);
                Message msg= new Message();
                Bundle data = new Bundle();
                data.putString("value",reusult);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }
     public String getCurrentUser(String token) {
        String url ="http://api.shop.example/v1/currentuser";
         // If the request throws, result stays null, and null is returned and sent on to the
         // Handler.
         String result = null;
        try {
            result=HttpUtils.getHttpRequestJson3(url,token);
        } catch (Exception e) {
            e.printStackTrace();
        }
         System.out.println("数据："+result);
         return result;

    }
}
