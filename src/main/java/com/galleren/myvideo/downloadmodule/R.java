package com.galleren.myvideo.downloadmodule;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class dimen {
        public static final int ChattingContentMinHeight=0x7f080013;
        public static final int BasicTextSize=0x7f080012;
        public static final int LargestTextSize=0x7f080018;
        public static final int LargeTextSize=0x7f080017;
        public static final int SmallTextSize=0x7f08001a;
        public static final int SmallerTextSize=0x7f08001b;
        public static final int TitleTextSize=0x7f08001c;
        public static final int LargeAvatarSize=0x7f080016;
        public static final int ConversationItemHeight=0x7f080015;
        public static final int PreferenceItemHeight=0x7f080019;
        public static final int ChattingTextSize=0x7f080014;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020140;
        public static final int progress_custom_btn_pre=0x7f0201c5;
    }
    public static final class color {
        public static final int lightgrey=0x7f0e00ca;
        public static final int darkgrey=0x7f0e009c;
        public static final int lightransparent=0x7f0e00cb;
        public static final int semitransparent=0x7f0e00f9;
        public static final int transparent=0x7f0e0115;
        public static final int grey=0x7f0e00b8;
        public static final int black=0x7f0e0024;
        public static final int white=0x7f0e0138;
        public static final int blue=0x7f0e0026;
        public static final int mm_btn_text=0x7f0e01aa;
        public static final int mm_actbtn_text=0x7f0e01a9;
        public static final int mm_title_btn_text=0x7f0e01b4;
        public static final int toasterro=0x7f0e0111;
        public static final int mm_choice_text_color=0x7f0e01ab;
        public static final int mm_style_one_btn_text=0x7f0e01b2;
        public static final int mm_style_two_btn_text=0x7f0e01b3;
        public static final int mm_list_textcolor_time=0x7f0e01ae;
        public static final int mm_list_textcolor_one=0x7f0e01ad;
        public static final int mm_pref_title=0x7f0e01b1;
        public static final int mm_pref_summary=0x7f0e01b0;
        public static final int mm_hyper_text=0x7f0e01ac;
        public static final int navpage=0x7f0e00db;
        public static final int mm_list_textcolor_two=0x7f0e01af;
    }
    public static final class layout {
        public static final int activity_main=0x7f030032;
        public static final int item_mine_download_video_chapter_editor=0x7f0300ba;
    }
    public static final class id {
        public static final int item_download=0x7f0f0304;
        public static final int tv_title=0x7f0f0305;
        public static final int progressbar=0x7f0f0306;
        public static final int tv_download_show=0x7f0f0307;
        public static final int tv_download_show_size=0x7f0f0308;
    }
    public static final class string {
        public static final int app_name=0x7f070593;
    }
}
