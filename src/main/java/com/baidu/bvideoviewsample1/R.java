package com.baidu.bvideoviewsample1;

public final class R {
    public static final class anim {
        public static final int videoloadleft2right = 0x7f040028;
    }

    public static final class color {
        public static final int c_008ee1 = 0x7f0e0038;
        public static final int c_text_00a2c3 = 0x7f0e0045;
        public static final int c_text_03a3c4 = 0x7f0e0046;
        public static final int char_circlebackground = 0x7f0e004a;
        public static final int char_circleplan = 0x7f0e004b;
        public static final int gray = 0x7f0e00b5;
        public static final int gray_50 = 0x7f0e00b6;
        public static final int light_green = 0x7f0e00c8;
        public static final int lightgray_50 = 0x7f0e00c9;
        public static final int transparent = 0x7f0e0115;
        public static final int white = 0x7f0e0138;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080010;
        public static final int activity_vertical_margin = 0x7f080052;
        public static final int subtitle_font_size = 0x7f08014d;
        public static final int subtitle_setting_font = 0x7f08014e;
        public static final int subtitle_setting_height = 0x7f08014f;
        public static final int subtitle_setting_width = 0x7f080150;
    }

    public static final class drawable {
        public static final int audio_bg = 0x7f020042;
        public static final int back = 0x7f020047;
        public static final int big_screen_change = 0x7f020049;
        public static final int big_screen_df = 0x7f02004a;
        public static final int big_video_selector = 0x7f02004b;
        public static final int blue_back = 0x7f02004d;
        public static final int buffering = 0x7f02005a;
        public static final int cyberplayer_listbtn_normal = 0x7f020088;
        public static final int cyberplayer_listbtn_pressed = 0x7f020089;
        public static final int cyberplayer_next_play = 0x7f02008a;
        public static final int cyberplayer_next_play_disable = 0x7f02008b;
        public static final int cyberplayer_next_play_pressed = 0x7f02008c;
        public static final int cyberplayer_play_media = 0x7f02008d;
        public static final int cyberplayer_play_media_disable = 0x7f02008e;
        public static final int cyberplayer_play_media_pressed = 0x7f02008f;
        public static final int cyberplayer_retreat_media = 0x7f020090;
        public static final int cyberplayer_retreat_media_disable = 0x7f020091;
        public static final int cyberplayer_retreat_media_pressed = 0x7f020092;
        public static final int cyberplayer_seekbar_background = 0x7f020093;
        public static final int cyberplayer_seekbar_background_normal = 0x7f020094;
        public static final int cyberplayer_seekbar_background_process = 0x7f020095;
        public static final int cyberplayer_seekbar_background_sound_normal = 0x7f020096;
        public static final int cyberplayer_seekbar_background_sound_process = 0x7f020097;
        public static final int cyberplayer_seekbar_cache = 0x7f020098;
        public static final int cyberplayer_seekbar_normal = 0x7f020099;
        public static final int cyberplayer_seekbar_ratio = 0x7f02009a;
        public static final int cyberplayer_seekbar_ratio_white = 0x7f02009b;
        public static final int cyberplayer_set_resolution = 0x7f02009c;
        public static final int cyberplayer_set_resolution_disable = 0x7f02009d;
        public static final int cyberplayer_set_resolution_pressed = 0x7f02009e;
        public static final int cyberplayer_stop_media = 0x7f02009f;
        public static final int cyberplayer_stop_media_disable = 0x7f0200a0;
        public static final int cyberplayer_stop_media_pressed = 0x7f0200a1;
        public static final int cyberplayer_subtitle_setting = 0x7f0200a2;
        public static final int cyberplayer_subtitle_setting_disable = 0x7f0200a3;
        public static final int cyberplayer_subtitle_setting_pressed = 0x7f0200a4;
        public static final int cyberplayer_switch_subtitle = 0x7f0200a5;
        public static final int cyberplayer_switch_subtitle_disable = 0x7f0200a6;
        public static final int cyberplayer_switch_subtitle_pressed = 0x7f0200a7;
        public static final int cyberplayer_take_snapshot = 0x7f0200a8;
        public static final int cyberplayer_take_snapshot_disable = 0x7f0200a9;
        public static final int cyberplayer_take_snapshot_pressed = 0x7f0200aa;
        public static final int cyberplayer_textbtn_background_blue = 0x7f0200ab;
        public static final int cyberplayer_titlebar_return = 0x7f0200ac;
        public static final int cyberplayer_volumebar_background = 0x7f0200ad;
        public static final int ic_cyberplayer_take_snapshot = 0x7f020139;
        public static final int ic_episode_titlebar_videoplayer = 0x7f02013a;
        public static final int ic_episode_titlebar_videoplayer_disable = 0x7f02013b;
        public static final int ic_episode_titlebar_videoplayer_pressed = 0x7f02013c;
        public static final int ic_launcher = 0x7f020140;
        public static final int ic_next_play_style = 0x7f020143;
        public static final int ic_play_media_style = 0x7f020144;
        public static final int ic_retreat_media_style = 0x7f020145;
        public static final int ic_stop_media_style = 0x7f020146;
        public static final int ic_zoom_in_btn_videoplayer = 0x7f020147;
        public static final int ic_zoom_in_btn_videoplayer_disable = 0x7f020148;
        public static final int ic_zoom_in_btn_videoplayer_pressed = 0x7f020149;
        public static final int ic_zoom_in_btn_videoplayer_style = 0x7f02014a;
        public static final int ic_zoom_out_btn_videoplayer = 0x7f02014b;
        public static final int ic_zoom_out_btn_videoplayer_disable = 0x7f02014c;
        public static final int ic_zoom_out_btn_videoplayer_pressed = 0x7f02014d;
        public static final int ic_zoom_out_btn_videoplayer_style = 0x7f02014e;
        public static final int icon = 0x7f02014f;
        public static final int icon_bg = 0x7f020151;
        public static final int icon_list_folder = 0x7f020152;
        public static final int icon_list_unknown = 0x7f020153;
        public static final int icon_list_videofile = 0x7f020154;
        public static final int last_video_change = 0x7f02016a;
        public static final int last_video_df = 0x7f02016b;
        public static final int last_video_selector = 0x7f02016c;
        public static final int loading = 0x7f020177;
        public static final int lock = 0x7f020179;
        public static final int locked = 0x7f02017a;
        public static final int mine_video_thumb = 0x7f0201a0;
        public static final int next_video_change = 0x7f0201ad;
        public static final int next_video_df = 0x7f0201ae;
        public static final int next_video_selector = 0x7f0201af;
        public static final int pause_video_df = 0x7f0201bd;
        public static final int progress_black = 0x7f0201c4;
        public static final int progress_custom_btn_pre = 0x7f0201c5;
        public static final int retreat_video = 0x7f0201d7;
        public static final int right_show_img = 0x7f0201de;
        public static final int schedule = 0x7f0201e3;
        public static final int schedule_pause = 0x7f0201e4;
        public static final int speed_video = 0x7f02025f;
        public static final int start_video_df = 0x7f020263;
        public static final int video_brightness_bg = 0x7f0202fd;
        public static final int video_num_bg = 0x7f0202fe;
        public static final int video_num_front = 0x7f0202ff;
        public static final int video_voice_bg = 0x7f020300;
        public static final int videoload_light = 0x7f020301;
        public static final int videoload_line = 0x7f020302;
        public static final int videoloadbg = 0x7f020303;
    }

    public static final class id {
        public static final int abitratekb = 0x7f0f0281;
        public static final int adjust_button_group = 0x7f0f03b9;
        public static final int adjust_prompt = 0x7f0f03ba;
        public static final int audiocodecid = 0x7f0f027e;
        public static final int back = 0x7f0f0152;
        public static final int buffer = 0x7f0f023f;
        public static final int change_margin = 0x7f0f03c6;
        public static final int change_subtitle = 0x7f0f03bd;
        public static final int channel = 0x7f0f0280;
        public static final int color_string = 0x7f0f03c2;
        public static final int controller_Top = 0x7f0f0241;
        public static final int controller_holder = 0x7f0f0243;
        public static final int couse_name = 0x7f0f0242;
        public static final int display_color = 0x7f0f03c1;
        public static final int down_subtitle = 0x7f0f03ca;
        public static final int dv_doc = 0x7f0f02be;
        public static final int edit_text_align = 0x7f0f03c7;
        public static final int edit_text_margin = 0x7f0f03c8;
        public static final int extension = 0x7f0f0274;
        public static final int file_icon = 0x7f0f02c3;
        public static final int file_name = 0x7f0f02c4;
        public static final int filesizekb = 0x7f0f0275;
        public static final int filetitle = 0x7f0f0277;
        public static final int framerate = 0x7f0f027d;
        public static final int height = 0x7f0f027b;
        public static final int icon = 0x7f0f006b;
        public static final int info_image = 0x7f0f0273;
        public static final int load_light = 0x7f0f0157;
        public static final int loadlayout = 0x7f0f0155;
        public static final int luck = 0x7f0f0240;
        public static final int play_more_sourse = 0x7f0f0391;
        public static final int progressBar = 0x7f0f02bd;
        public static final int rel_audio_bg = 0x7f0f023e;
        public static final int resolution_item = 0x7f0f03a2;
        public static final int resolution_selector = 0x7f0f0248;
        public static final int rl_view_container = 0x7f0f02bc;
        public static final int root = 0x7f0f023c;
        public static final int samplerate = 0x7f0f027f;
        public static final int select_play = 0x7f0f03c0;
        public static final int select_subtitle = 0x7f0f03be;
        public static final int set_color = 0x7f0f03c3;
        public static final int set_margin = 0x7f0f03c9;
        public static final int set_size = 0x7f0f03c5;
        public static final int slow_down = 0x7f0f03bb;
        public static final int speed_up = 0x7f0f03bc;
        public static final int subtitle_path = 0x7f0f03bf;
        public static final int subtitle_setting = 0x7f0f0254;
        public static final int subtitle_switch = 0x7f0f03b8;
        public static final int subtitle_switch_setting = 0x7f0f03b7;
        public static final int subtitle_title = 0x7f0f03b6;
        public static final int subttext_size = 0x7f0f03c4;
        public static final int text1_tip = 0x7f0f024e;
        public static final int text2_tip = 0x7f0f024f;
        public static final int text_tip = 0x7f0f024d;
        public static final int time_total = 0x7f0f0276;
        public static final int totbitratekb = 0x7f0f0278;
        public static final int tv_local = 0x7f0f0249;
        public static final int tv_rate = 0x7f0f0159;
        public static final int vbitratekb = 0x7f0f027c;
        public static final int video_frame = 0x7f0f0252;
        public static final int video_img_center = 0x7f0f0250;
        public static final int video_img_center_speed = 0x7f0f0251;
        public static final int video_img_full = 0x7f0f0247;
        public static final int video_img_last = 0x7f0f0244;
        public static final int video_img_next = 0x7f0f0246;
        public static final int video_img_pres_front = 0x7f0f0253;
        public static final int video_img_start = 0x7f0f0245;
        public static final int video_loading = 0x7f0f0158;
        public static final int video_txt_current_time = 0x7f0f024a;
        public static final int video_txt_max_time = 0x7f0f024c;
        public static final int video_videoview_pres_bg = 0x7f0f024b;
        public static final int video_view = 0x7f0f023d;
        public static final int videocodecid = 0x7f0f0279;
        public static final int videoloadname = 0x7f0f0156;
        public static final int width = 0x7f0f027a;
    }

    public static final class layout {
        public static final int controllerplaying = 0x7f030080;
        public static final int cyberplayermediainfotest = 0x7f03008c;
        public static final int docviewplaying = 0x7f03009a;
        public static final int file_list_item = 0x7f03009d;
        public static final int popuwindow_list = 0x7f0300e6;
        public static final int resolution_item = 0x7f0300ef;
        public static final int subtitle_setting_layout = 0x7f030108;
        public static final int view_progress = 0x7f03012d;
    }

    public static final class menu {
        public static final int main = 0x7f100000;
    }

    public static final class string {
        public static final int action_settings = 0x7f070576;
        public static final int app_name = 0x7f070593;
        public static final int continuedownload = 0x7f0705fc;
        public static final int continueplay = 0x7f0705fd;
        public static final int hello_world = 0x7f070667;
        public static final int play_time = 0x7f07070d;
        public static final int stopdownload = 0x7f07075b;
        public static final int stopplay = 0x7f07075c;
        public static final int text_tip = 0x7f070775;
        public static final int text_tip_ = 0x7f070776;
        public static final int text_tip_buy = 0x7f070777;
        public static final int text_tip_show = 0x7f070778;
    }

}
