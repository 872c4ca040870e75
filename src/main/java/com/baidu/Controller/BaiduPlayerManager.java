/*
 * Opens the video player screen by sending the given URL as the "url" extra of an explicit Intent
 * aimed at VideoViewPlayingActivity.
 */
package com.baidu.Controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/*
    播放器的管理类
*/
public class BaiduPlayerManager {


    private Context context;
    private String idString;
    private int duration;
    private long position;


    public void Start(Context context,String idString,String url){


        // The context and id stay on this instance; only the URL is handed to the player.
        this.context = context;
        this.idString = idString;


        Intent intent = new Intent();
        intent.setClass(context, VideoViewPlayingActivity.class);
        //设置文件地址
        Bundle mBundle = new Bundle();
        mBundle.putString("url", url);
        intent.putExtras(mBundle);
        context.startActivity(intent);

    }


}
