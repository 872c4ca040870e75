/*
 * Integer codes for chat message kinds; video is 2 and voice is 3, so the declaration order
 * differs from the value order.
 */
package cn.galleren.xzt.app.config;

/**
 * 系统常量类
 */
public final class Constants {
    public static final class MsgType {

        //文本
        public static final int Msg_Text = 0;

        //图片
        public static final int Msg_Photo = 1;

        //语音
        public static final int Msg_Voice = 3;

        //视频
        public static final int Msg_Video = 2;
    }
}
