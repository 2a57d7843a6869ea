package com.yy.shortvideo;

public final class R {
    public static final class anim {
        public static final int rotate1 = 0x7f040000;
        public static final int rotate2 = 0x7f040001;
        public static final int slide_in_from_bottom_fast = 0x7f040002;
        public static final int slide_out_to_bottom_fast = 0x7f040003;
    }
    public static final class array {
        public static final int video_file_suffixes = 0x7f060000;
    }
    public static final class attr {
        public static final int deleteConfirmColor = 0x7f010006;
        public static final int freezesAnimation = 0x7f010002;
        public static final int gifSource = 0x7f010000;
        public static final int intervalAngle = 0x7f01000a;
        public static final int isOpaque = 0x7f010001;
        public static final int maxDuration = 0x7f010008;
        public static final int minDuration = 0x7f010009;
        public static final int minProgressColor = 0x7f010005;
        public static final int roundColor = 0x7f010003;
        public static final int roundProgressColor = 0x7f010004;
        public static final int roundWidth = 0x7f010007;
        public static final int startAngle = 0x7f01000b;
        public static final int style = 0x7f01000c;
    }
    public static final class color {
        public static final int activity_title_textcolor = 0x7f050026;
        public static final int background_dark = 0x7f05000e;
        public static final int black = 0x7f050001;
        public static final int blue = 0x7f050007;
        public static final int camera_bg = 0x7f05000f;
        public static final int camera_bottom_press_bg = 0x7f050015;
        public static final int camera_progress = 0x7f050010;
        public static final int camera_progress_delete = 0x7f050017;
        public static final int camera_progress_overflow = 0x7f050013;
        public static final int camera_progress_split = 0x7f050011;
        public static final int camera_progress_three = 0x7f050012;
        public static final int camera_theme_selected_bgcolor = 0x7f050014;
        public static final int cyan = 0x7f05000b;
        public static final int darkgray = 0x7f050000;
        public static final int gray = 0x7f050008;
        public static final int green = 0x7f050003;
        public static final int lightgray = 0x7f050004;
        public static final int magenta = 0x7f05000a;
        public static final int photograph_progress = 0x7f050023;
        public static final int photograph_progress_selected = 0x7f050024;
        public static final int public_page_backgrond = 0x7f050025;
        public static final int red = 0x7f050002;
        public static final int select_music_item_selected = 0x7f050022;
        public static final int select_music_item_tv_selected = 0x7f050020;
        public static final int select_music_item_tv_unselected = 0x7f050021;
        public static final int select_music_item_unselected = 0x7f05001f;
        public static final int select_music_selected = 0x7f05001e;
        public static final int select_music_unselect = 0x7f05001d;
        public static final int sliding_menu_background = 0x7f050029;
        public static final int sliding_menu_body_background = 0x7f05002a;
        public static final int sliding_menu_item_down = 0x7f050027;
        public static final int sliding_menu_item_release = 0x7f050028;
        public static final int text_gray2 = 0x7f050009;
        public static final int title_background_color = 0x7f050016;
        public static final int translucent_background_50 = 0x7f050019;
        public static final int translucent_background_80 = 0x7f050018;
        public static final int transparent = 0x7f05000c;
        public static final int transparent_black = 0x7f05000d;
        public static final int transparent_black_30 = 0x7f05001c;
        public static final int transparent_black_40 = 0x7f05001a;
        public static final int transparent_black_85 = 0x7f05001b;
        public static final int white = 0x7f050005;
        public static final int yellow = 0x7f050006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070000;
        public static final int activity_title_textsize = 0x7f070003;
        public static final int activity_vertical_margin = 0x7f070001;
        public static final int popmenu_width = 0x7f070002;
    }
    public static final class drawable {
        public static final int button_album = 0x7f020000;
        public static final int button_back = 0x7f020001;
        public static final int button_back_white = 0x7f020002;
        public static final int button_close = 0x7f020003;
        public static final int button_cutting_ok = 0x7f020004;
        public static final int button_edit_title = 0x7f020005;
        public static final int button_flashmode_open = 0x7f020006;
        public static final int button_landscape = 0x7f020007;
        public static final int button_music = 0x7f020008;
        public static final int button_music1 = 0x7f020009;
        public static final int button_ok = 0x7f02000a;
        public static final int button_ok1 = 0x7f02000b;
        public static final int button_photograph_close = 0x7f02000c;
        public static final int button_photograph_flash = 0x7f02000d;
        public static final int button_photograph_switch = 0x7f02000e;
        public static final int button_play = 0x7f02000f;
        public static final int button_portrait = 0x7f020010;
        public static final int button_setting = 0x7f020011;
        public static final int button_share_friend = 0x7f020012;
        public static final int button_share_more = 0x7f020013;
        public static final int button_share_qq = 0x7f020014;
        public static final int button_share_qzone = 0x7f020015;
        public static final int button_share_sina = 0x7f020016;
        public static final int button_share_weixin = 0x7f020017;
        public static final int button_sticker = 0x7f020018;
        public static final int button_sticker1 = 0x7f020019;
        public static final int button_sure = 0x7f02001a;
        public static final int button_switch = 0x7f02001b;
        public static final int choose_cover = 0x7f02001c;
        public static final int cutting_tips = 0x7f02001d;
        public static final int cutting_tips_vertical = 0x7f02001e;
        public static final int edittext_rounded = 0x7f02001f;
        public static final int filter_normal = 0x7f020020;
        public static final int filter_selected = 0x7f020021;
        public static final int first_thumb = 0x7f020022;
        public static final int gif_frame_bg = 0x7f020023;
        public static final int home_grid_item_bg = 0x7f020024;
        public static final int ic_launcher = 0x7f020025;
        public static final int image_cutting_black = 0x7f020026;
        public static final int image_cutting_yellow = 0x7f020027;
        public static final int image_music_black = 0x7f020028;
        public static final int image_music_yellow = 0x7f020029;
        public static final int image_style_black = 0x7f02002a;
        public static final int image_style_yellow = 0x7f02002b;
        public static final int image_tags_black = 0x7f02002c;
        public static final int image_tags_yellow = 0x7f02002d;
        public static final int logo = 0x7f02002e;
        public static final int logo_about = 0x7f02002f;
        public static final int mainpage = 0x7f020030;
        public static final int mainpage1 = 0x7f020031;
        public static final int mainpage2 = 0x7f020032;
        public static final int mainpageowl = 0x7f020033;
        public static final int mainpageperson1 = 0x7f020034;
        public static final int mainpageperson2 = 0x7f020035;
        public static final int mainpagephoto = 0x7f020036;
        public static final int mainpannel_lemon = 0x7f020037;
        public static final int music_classic = 0x7f020038;
        public static final int music_countryside = 0x7f020039;
        public static final int music_cover_bg = 0x7f02003a;
        public static final int music_local = 0x7f02003b;
        public static final int music_local_selected = 0x7f02003c;
        public static final int music_no_music = 0x7f02003d;
        public static final int music_recommend = 0x7f02003e;
        public static final int music_recommend_selected = 0x7f02003f;
        public static final int music_soft = 0x7f020040;
        public static final int music_tenderness = 0x7f020041;
        public static final int mylistview_arrow = 0x7f020042;
        public static final int notice_dialog = 0x7f020043;
        public static final int photograph_button_bg = 0x7f020044;
        public static final int photograph_capture_prompt = 0x7f020045;
        public static final int photograph_start = 0x7f020046;
        public static final int photograph_stop = 0x7f020047;
        public static final int play2x = 0x7f020048;
        public static final int second_thumb = 0x7f020049;
        public static final int seek_thumb_disabled = 0x7f02004a;
        public static final int seek_thumb_disabled2 = 0x7f02004b;
        public static final int seek_thumb_normal = 0x7f02004c;
        public static final int seek_thumb_normal2 = 0x7f02004d;
        public static final int seek_thumb_pressed = 0x7f02004e;
        public static final int seek_thumb_pressed2 = 0x7f02004f;
        public static final int seekbar_define_style = 0x7f020050;
        public static final int select_music_cover = 0x7f020051;
        public static final int select_music_icon = 0x7f020052;
        public static final int select_sticker_bg = 0x7f020053;
        public static final int select_video_emptyframe = 0x7f020054;
        public static final int selected = 0x7f020055;
        public static final int selected_gif_border = 0x7f020056;
        public static final int selectvideopage_delete = 0x7f020057;
        public static final int selectvideopage_delete_cancel = 0x7f020058;
        public static final int setting_more = 0x7f020059;
        public static final int share_2x = 0x7f02005a;
        public static final int share_window_bg = 0x7f02005b;
        public static final int startpage = 0x7f02005c;
        public static final int sticker_bg = 0x7f02005d;
        public static final int sticker_delete = 0x7f02005e;
        public static final int sticker_move = 0x7f02005f;
        public static final int sticker_template1 = 0x7f020060;
        public static final int sticker_template2 = 0x7f020061;
        public static final int sv_alert_dialog_background = 0x7f020062;
        public static final int sv_alert_dialog_background1 = 0x7f020063;
        public static final int sv_alert_image = 0x7f020064;
        public static final int sv_button_more_sticker = 0x7f020065;
        public static final int sv_camera_close = 0x7f020066;
        public static final int sv_camera_switch = 0x7f020067;
        public static final int sv_cutmusci_window_confirm = 0x7f020068;
        public static final int sv_cutmusic_roundwindow = 0x7f020069;
        public static final int sv_cutmusic_window_back = 0x7f02006a;
        public static final int sv_cutmusic_window_musicshape = 0x7f02006b;
        public static final int sv_cutmusic_window_musicshape_cover = 0x7f02006c;
        public static final int sv_flash_off = 0x7f02006d;
        public static final int sv_flash_on = 0x7f02006e;
        public static final int sv_loading = 0x7f02006f;
        public static final int sv_localmusic_cover = 0x7f020070;
        public static final int sv_localmusic_musicicon = 0x7f020071;
        public static final int sv_main_network_error = 0x7f020072;
        public static final int sv_main_network_error_close = 0x7f020073;
        public static final int sv_myvideo_delete = 0x7f020074;
        public static final int sv_myvideo_reload = 0x7f020075;
        public static final int sv_myvideo_uploading_roundcover = 0x7f020076;
        public static final int sv_myvideo_uploading_rounded = 0x7f020077;
        public static final int sv_photograph_delete = 0x7f020078;
        public static final int sv_photograph_delete_confirm = 0x7f020079;
        public static final int sv_photograph_ok = 0x7f02007a;
        public static final int sv_preview_share_qq = 0x7f02007b;
        public static final int sv_preview_share_qq_selected = 0x7f02007c;
        public static final int sv_preview_share_qzone = 0x7f02007d;
        public static final int sv_preview_share_qzone_selected = 0x7f02007e;
        public static final int sv_preview_share_sina = 0x7f02007f;
        public static final int sv_preview_share_sina_selected = 0x7f020080;
        public static final int sv_progressbar_loading = 0x7f020081;
        public static final int sv_select_music = 0x7f020082;
        public static final int sv_select_music_ok = 0x7f020083;
        public static final int sv_select_sticker = 0x7f020084;
        public static final int sv_sticker_lock = 0x7f020085;
        public static final int sv_sticker_path = 0x7f020086;
        public static final int sv_sticker_unlock = 0x7f020087;
        public static final int tmp = 0x7f020088;
        public static final int toproundconner = 0x7f020089;
        public static final int video_default_bg = 0x7f02008a;
        public static final int video_detail_roundcorner = 0x7f02008b;
        public static final int video_roundcorner_home = 0x7f02008c;
        public static final int videoview_roundcorner = 0x7f02008d;
        public static final int white_corner_btn = 0x7f02008e;
    }
    public static final class id {
        public static final int FILL = 0x7f0b0000;
        public static final int STROKE = 0x7f0b0001;
        public static final int alertImage = 0x7f0b001b;
        public static final int alertText = 0x7f0b001c;
        public static final int bottom_layout = 0x7f0b0024;
        public static final int bottom_pannel = 0x7f0b0006;
        public static final int btnLeft = 0x7f0b001f;
        public static final int btnRight = 0x7f0b0020;
        public static final int btnVideoDetailPlay = 0x7f0b00d2;
        public static final int btn_back = 0x7f0b0072;
        public static final int btn_center = 0x7f0b0022;
        public static final int btn_choosecover = 0x7f0b00ea;
        public static final int btn_confirm = 0x7f0b007c;
        public static final int btn_panel_onebutton = 0x7f0b0021;
        public static final int btn_panel_twobuttons = 0x7f0b001d;
        public static final int btn_play = 0x7f0b00e9;
        public static final int btn_publish = 0x7f0b00f3;
        public static final int btn_qq = 0x7f0b00f0;
        public static final int btn_qqzone = 0x7f0b00ef;
        public static final int btn_setting = 0x7f0b000c;
        public static final int btn_share = 0x7f0b00e6;
        public static final int btn_share_more = 0x7f0b00e5;
        public static final int btn_weibo = 0x7f0b00f1;
        public static final int button = 0x7f0b0012;
        public static final int buttonDemo = 0x7f0b0013;
        public static final int button_about_us_back = 0x7f0b0002;
        public static final int button_album_layout = 0x7f0b0058;
        public static final int button_capture_album = 0x7f0b0059;
        public static final int button_capture_album_txt = 0x7f0b005a;
        public static final int button_capture_close = 0x7f0b004c;
        public static final int button_capture_delete = 0x7f0b005b;
        public static final int button_capture_flashmode_open = 0x7f0b004d;
        public static final int button_capture_left = 0x7f0b0056;
        public static final int button_capture_ok = 0x7f0b005e;
        public static final int button_capture_start = 0x7f0b005c;
        public static final int button_capture_stop = 0x7f0b005d;
        public static final int button_capture_switch = 0x7f0b004e;
        public static final int button_close = 0x7f0b0060;
        public static final int button_delete_or_cancel = 0x7f0b00a0;
        public static final int button_finish = 0x7f0b006a;
        public static final int button_frame = 0x7f0b0048;
        public static final int button_gif_close = 0x7f0b0049;
        public static final int button_gif_path = 0x7f0b004a;
        public static final int button_gif_path_cover = 0x7f0b0047;
        public static final int button_gif_resize = 0x7f0b004b;
        public static final int button_lock_sticker = 0x7f0b004f;
        public static final int button_music = 0x7f0b0061;
        public static final int button_select_music = 0x7f0b0050;
        public static final int button_select_sticker = 0x7f0b0054;
        public static final int button_service_protocol_back = 0x7f0b00a8;
        public static final int button_start_stop_group = 0x7f0b0057;
        public static final int button_sticker = 0x7f0b0062;
        public static final int cameraBtn = 0x7f0b0014;
        public static final int cameraChangeCameraBtn = 0x7f0b0018;
        public static final int cameraChangeLightBtn = 0x7f0b0019;
        public static final int cameraChangeZoomBtn = 0x7f0b001a;
        public static final int cameraRecordBtn = 0x7f0b0017;
        public static final int camera_preview = 0x7f0b0052;
        public static final int centerpanel = 0x7f0b0073;
        public static final int currentposition = 0x7f0b0069;
        public static final int editlayout = 0x7f0b00eb;
        public static final int eglCameraRelative = 0x7f0b0016;
        public static final int et_feedback = 0x7f0b002b;
        public static final int et_title = 0x7f0b00ec;
        public static final int feedback_titlebar = 0x7f0b0027;
        public static final int filtername = 0x7f0b002f;
        public static final int foot = 0x7f0b0034;
        public static final int frame_no = 0x7f0b0011;
        public static final int gif_webview = 0x7f0b0046;
        public static final int gridView = 0x7f0b0033;
        public static final int gv_select_sticker = 0x7f0b0097;
        public static final int gv_select_video_result = 0x7f0b00a2;
        public static final int head = 0x7f0b0032;
        public static final int head_gif = 0x7f0b0031;
        public static final int hlv_music = 0x7f0b008e;
        public static final int home_btn = 0x7f0b0007;
        public static final int ib_add_cutting_video = 0x7f0b0025;
        public static final int ib_cutting_video_back = 0x7f0b0026;
        public static final int ib_delete_selected_image = 0x7f0b00a5;
        public static final int ib_feedback_back = 0x7f0b0028;
        public static final int ib_select_music_back = 0x7f0b0083;
        public static final int ib_select_music_confirm = 0x7f0b0085;
        public static final int ib_select_sticker_back = 0x7f0b0090;
        public static final int ib_select_video_back = 0x7f0b0099;
        public static final int ib_select_video_confirm = 0x7f0b009b;
        public static final int ib_setting_back = 0x7f0b00ac;
        public static final int imageButtonNotice = 0x7f0b0071;
        public static final int imageView = 0x7f0b000e;
        public static final int imageView3 = 0x7f0b001e;
        public static final int imageViewNotice = 0x7f0b006f;
        public static final int image_view_layout = 0x7f0b0078;
        public static final int img_button_play = 0x7f0b00e2;
        public static final int img_cover_default = 0x7f0b00d0;
        public static final int img_front = 0x7f0b00e0;
        public static final int img_front_home = 0x7f0b00dc;
        public static final int img_jubao = 0x7f0b00d8;
        public static final int img_share = 0x7f0b00d7;
        public static final int img_welcome = 0x7f0b00f4;
        public static final int iv_select_music_cover = 0x7f0b0088;
        public static final int iv_select_music_cover_center = 0x7f0b0089;
        public static final int iv_select_music_icon = 0x7f0b008c;
        public static final int iv_select_music_title = 0x7f0b008b;
        public static final int iv_select_video_empty = 0x7f0b00a1;
        public static final int iv_selected_image = 0x7f0b00a4;
        public static final int iv_sticker = 0x7f0b0095;
        public static final int iv_sticker_template = 0x7f0b0094;
        public static final int iv_sticker_template_cover = 0x7f0b0093;
        public static final int layout_bottom = 0x7f0b0077;
        public static final int layout_loading = 0x7f0b00d3;
        public static final int layout_main = 0x7f0b00d9;
        public static final int layout_middle = 0x7f0b0074;
        public static final int layout_share = 0x7f0b00ee;
        public static final int layout_show = 0x7f0b00e8;
        public static final int layout_surfaceview = 0x7f0b0075;
        public static final int layout_tab_content = 0x7f0b0005;
        public static final int listView = 0x7f0b000d;
        public static final int ll_item_home = 0x7f0b00da;
        public static final int ll_select_sticker = 0x7f0b0055;
        public static final int ll_video_detail_top = 0x7f0b00cd;
        public static final int login_btn = 0x7f0b0009;
        public static final int lv_select_music = 0x7f0b0086;
        public static final int lv_select_sticker = 0x7f0b0092;
        public static final int ly_filter_images = 0x7f0b0030;
        public static final int menu_item_textView = 0x7f0b006b;
        public static final int middle_panel = 0x7f0b00e7;
        public static final int moviePlay = 0x7f0b0015;
        public static final int moving_track_bar = 0x7f0b007b;
        public static final int moving_track_bar_layout = 0x7f0b0079;
        public static final int moving_track_bar_outline = 0x7f0b007a;
        public static final int music_item = 0x7f0b0087;
        public static final int mylistview_footer_content = 0x7f0b0036;
        public static final int mylistview_footer_hint_textview = 0x7f0b0038;
        public static final int mylistview_footer_progressbar = 0x7f0b0037;
        public static final int mylistview_header_arrow = 0x7f0b003d;
        public static final int mylistview_header_content = 0x7f0b0039;
        public static final int mylistview_header_hint_textview = 0x7f0b003b;
        public static final int mylistview_header_progressbar = 0x7f0b003e;
        public static final int mylistview_header_text = 0x7f0b003a;
        public static final int mylistview_header_time = 0x7f0b003c;
        public static final int noVideoTips = 0x7f0b0035;
        public static final int photo_btn = 0x7f0b0008;
        public static final int play_layout = 0x7f0b0063;
        public static final int play_out_layout = 0x7f0b0051;
        public static final int playseekbar_layout = 0x7f0b0067;
        public static final int popup_view_cont = 0x7f0b006c;
        public static final int progress_bar = 0x7f0b005f;
        public static final int qq_share_item = 0x7f0b00b7;
        public static final int qzone_share_item = 0x7f0b00b8;
        public static final int rangeseekbar_layout = 0x7f0b0068;
        public static final int relativeLayout = 0x7f0b00a6;
        public static final int relativeLayout2 = 0x7f0b002e;
        public static final int rl_cover_and_surface = 0x7f0b00df;
        public static final int rl_cover_and_surface_home = 0x7f0b00db;
        public static final int rl_my_videoinfo = 0x7f0b00e3;
        public static final int rl_select_reslut_top = 0x7f0b009d;
        public static final int rl_select_result = 0x7f0b009e;
        public static final int rl_setting_aboutus = 0x7f0b00b2;
        public static final int rl_setting_feedback = 0x7f0b00ae;
        public static final int rl_update = 0x7f0b00b0;
        public static final int rl_video_and_delete = 0x7f0b00a3;
        public static final int rl_video_detail_top = 0x7f0b00cc;
        public static final int rl_video_item = 0x7f0b00de;
        public static final int rl_video_title = 0x7f0b00d4;
        public static final int rl_video_view = 0x7f0b00ce;
        public static final int rl_videoinfo = 0x7f0b00dd;
        public static final int rlayout_gif_border = 0x7f0b0045;
        public static final int round_border = 0x7f0b0076;
        public static final int scrollView = 0x7f0b00a9;
        public static final int seekbar_placeholder = 0x7f0b0066;
        public static final int select_sticker_titlebar = 0x7f0b008f;
        public static final int select_video_gridview = 0x7f0b009c;
        public static final int selec_music_titlebar = 0x7f0b0082;
        public static final int selec_vidto_titlebar = 0x7f0b0098;
        public static final int service_protocol = 0x7f0b0004;
        public static final int service_protocol_content = 0x7f0b00aa;
        public static final int setting_titlebar = 0x7f0b00ab;
        public static final int sina_share_item = 0x7f0b00b9;
        public static final int surfaceView = 0x7f0b000f;
        public static final int surface_layout = 0x7f0b0010;
        public static final int sv_button_cancel = 0x7f0b006e;
        public static final int sv_button_ok = 0x7f0b006d;
        public static final int sv_cutmusic_progress = 0x7f0b00c0;
        public static final int sv_cutmusic_window_back = 0x7f0b00bc;
        public static final int sv_cutmusic_window_confirm = 0x7f0b00be;
        public static final int sv_cutmusic_window_endtime = 0x7f0b00c2;
        public static final int sv_cutmusic_window_shapeframe = 0x7f0b00bf;
        public static final int sv_cutmusic_window_starttime = 0x7f0b00c1;
        public static final int sv_cutmusic_window_title = 0x7f0b00bd;
        public static final int sv_cutmusic_window_topbar = 0x7f0b00bb;
        public static final int sv_item_image = 0x7f0b00b4;
        public static final int sv_item_name = 0x7f0b00b5;
        public static final int sv_layout_share_items = 0x7f0b00b6;
        public static final int sv_localmusic_musicicon = 0x7f0b00c9;
        public static final int sv_main_network_error_text = 0x7f0b00c4;
        public static final int sv_main_network_image = 0x7f0b00c3;
        public static final int sv_myvideo_uploading_background = 0x7f0b003f;
        public static final int sv_myvideo_uploading_cover = 0x7f0b0040;
        public static final int sv_myvideo_uploading_delete = 0x7f0b0043;
        public static final int sv_myvideo_uploading_progress = 0x7f0b0042;
        public static final int sv_myvideo_uploading_refresh = 0x7f0b0044;
        public static final int sv_myvideo_uploading_text = 0x7f0b0041;
        public static final int sv_select_local_music_back = 0x7f0b00c6;
        public static final int sv_select_local_music_tab = 0x7f0b00c7;
        public static final int sv_select_local_music_title = 0x7f0b007d;
        public static final int sv_select_local_music_titlebar = 0x7f0b00c5;
        public static final int sv_select_music_local_cover = 0x7f0b0081;
        public static final int sv_select_music_local_icon = 0x7f0b007e;
        public static final int sv_select_music_local_itemlist = 0x7f0b00c8;
        public static final int sv_select_music_local_layout = 0x7f0b0080;
        public static final int sv_select_music_local_title = 0x7f0b00ca;
        public static final int sv_select_music_local_type = 0x7f0b007f;
        public static final int sv_share_cancel = 0x7f0b00ba;
        public static final int sv_video = 0x7f0b00e1;
        public static final int textView = 0x7f0b00a7;
        public static final int textView5 = 0x7f0b00f2;
        public static final int textViewNotice = 0x7f0b0070;
        public static final int title_layout = 0x7f0b0023;
        public static final int toast_name = 0x7f0b00cb;
        public static final int top_pannel = 0x7f0b000a;
        public static final int tv_feedback = 0x7f0b0029;
        public static final int tv_feedback_hint = 0x7f0b002c;
        public static final int tv_feedback_remainnum = 0x7f0b002d;
        public static final int tv_feedback_submit = 0x7f0b002a;
        public static final int tv_head = 0x7f0b000b;
        public static final int tv_select_music = 0x7f0b0084;
        public static final int tv_select_music_name = 0x7f0b008a;
        public static final int tv_select_music_type = 0x7f0b008d;
        public static final int tv_select_sticker = 0x7f0b0091;
        public static final int tv_select_sticker_type = 0x7f0b0096;
        public static final int tv_select_video = 0x7f0b009a;
        public static final int tv_selected_video_info = 0x7f0b009f;
        public static final int tv_setting = 0x7f0b00ad;
        public static final int tv_setting_aboutus = 0x7f0b00b3;
        public static final int tv_setting_feedback = 0x7f0b00af;
        public static final int tv_tag = 0x7f0b00e4;
        public static final int tv_time = 0x7f0b00d1;
        public static final int tv_title = 0x7f0b00d5;
        public static final int tv_update = 0x7f0b00b1;
        public static final int tv_word = 0x7f0b00ed;
        public static final int txt_capture_info = 0x7f0b0053;
        public static final int version_text = 0x7f0b0003;
        public static final int video_info_share = 0x7f0b00d6;
        public static final int video_preview = 0x7f0b0065;
        public static final int video_surfaceview = 0x7f0b0064;
        public static final int vv_video_detail = 0x7f0b00cf;
    }
    public static final class layout {
        public static final int about_us = 0x7f030000;
        public static final int activity_main = 0x7f030001;
        public static final int activity_my_videos = 0x7f030002;
        public static final int activity_test_mediacodec = 0x7f030003;
        public static final int activity_testcamera = 0x7f030004;
        public static final int alert_dialog = 0x7f030005;
        public static final int customprogress_dialog = 0x7f030006;
        public static final int cutting_video = 0x7f030007;
        public static final int feedback = 0x7f030008;
        public static final int filter_layout = 0x7f030009;
        public static final int homepage = 0x7f03000a;
        public static final int main_list_item = 0x7f03000b;
        public static final int my_videos = 0x7f03000c;
        public static final int mylistview_footer = 0x7f03000d;
        public static final int mylistview_header = 0x7f03000e;
        public static final int myvideo_uploading_item = 0x7f03000f;
        public static final int photograph_gif = 0x7f030010;
        public static final int photograph_portrait = 0x7f030011;
        public static final int photograph_style_edit = 0x7f030012;
        public static final int pomenu_item = 0x7f030013;
        public static final int popmenu = 0x7f030014;
        public static final int popup_menu_window = 0x7f030015;
        public static final int popup_notice = 0x7f030016;
        public static final int select_front_page = 0x7f030017;
        public static final int select_local_music_typeitem = 0x7f030018;
        public static final int select_music = 0x7f030019;
        public static final int select_music_item = 0x7f03001a;
        public static final int select_music_typeitem = 0x7f03001b;
        public static final int select_sticker = 0x7f03001c;
        public static final int select_sticker_item = 0x7f03001d;
        public static final int select_sticker_item2 = 0x7f03001e;
        public static final int select_sticker_typeitem = 0x7f03001f;
        public static final int select_video = 0x7f030020;
        public static final int select_video_item = 0x7f030021;
        public static final int service_protocol = 0x7f030022;
        public static final int setting = 0x7f030023;
        public static final int share_item = 0x7f030024;
        public static final int share_window = 0x7f030025;
        public static final int sv_cutmusic_window = 0x7f030026;
        public static final int sv_cutmusic_window_bak = 0x7f030027;
        public static final int sv_layout_loading = 0x7f030028;
        public static final int sv_main_network_disable = 0x7f030029;
        public static final int sv_select_localmusic_activity = 0x7f03002a;
        public static final int sv_select_music_localitem = 0x7f03002b;
        public static final int toast_layout = 0x7f03002c;
        public static final int video_details = 0x7f03002d;
        public static final int video_info_item_home = 0x7f03002e;
        public static final int video_info_item_my_videos = 0x7f03002f;
        public static final int video_preview = 0x7f030030;
        public static final int welcome = 0x7f030031;
    }
    public static final class menu {
        public static final int main_activity = 0x7f0a0000;
    }
    public static final class string {
        public static final int action_settings = 0x7f080023;
        public static final int album_import = 0x7f080043;
        public static final int cancel = 0x7f080001;
        public static final int channelname = 0x7f080021;
        public static final int convert = 0x7f080028;
        public static final int could_convert_video = 0x7f080029;
        public static final int could_not_read_videos_directory = 0x7f080025;
        public static final int error = 0x7f080026;
        public static final int no_videos = 0x7f080024;
        public static final int select_item = 0x7f080027;
        public static final int title_activity_main = 0x7f080033;
        public static final int menu_settings = 0x7f080032;
        public static final int test = 0x7f080030;
        public static final int not_ready = 0x7f080031;
        public static final int main_could_not_open_stream = 0x7f08002f;
        public static final int dialog_end_of_video_title = 0x7f08002d;
        public static final int dialog_end_of_video_message = 0x7f08002e;
        public static final int language_spinner_drop_down = 0x7f08002a;
        public static final int subtitle_spinner_drop_down = 0x7f08002b;
        public static final int unknown = 0x7f08002c;
        public static final int select_one_plat_at_least = 0x7f080009;
        public static final int list_friends = 0x7f08000a;
        public static final int share_failed = 0x7f08000b;
        public static final int pull_to_refresh = 0x7f08000c;
        public static final int release_to_refresh = 0x7f08000d;
        public static final int refreshing = 0x7f08000e;
        public static final int select_a_friend = 0x7f080010;
        public static final int weibo_oauth_regiseter = 0x7f080011;
        public static final int website = 0x7f080012;
        public static final int weibo_upload_content = 0x7f080013;
        public static final int wechat_client_inavailable = 0x7f080014;
        public static final int qq_client_inavailable = 0x7f080015;
        public static final int sinaweibo = 0x7f080016;
        public static final int tencentweibo = 0x7f080017;
        public static final int qzone = 0x7f080018;
        public static final int wechat = 0x7f080019;
        public static final int wechatmoments = 0x7f08001a;
        public static final int qq = 0x7f08001b;
        public static final int share_to_qzone = 0x7f08001c;
        public static final int share_to_qq = 0x7f08001d;
        public static final int use_login_button = 0x7f080020;
        public static final int share_to_qzone_default = 0x7f08001f;
        public static final int mingdao_share_content = 0x7f08001e;
        public static final int app_name = 0x7f080022;
        public static final int shake2share = 0x7f08000f;
        public static final int share_completed = 0x7f080007;
        public static final int share_canceled = 0x7f080008;
        public static final int multi_share = 0x7f080006;
        public static final int share = 0x7f080005;
        public static final int share_to = 0x7f080004;
        public static final int sharing = 0x7f080003;
        public static final int finish = 0x7f080002;
        public static final int select_music_title = 0x7f080039;
        public static final int select_music_local = 0x7f08003a;
        public static final int select_music_recommend = 0x7f08003b;
        public static final int select_music_no_music = 0x7f08003c;
        public static final int select_music_self_music = 0x7f08003d;
        public static final int select_video = 0x7f080034;
        public static final int cutting_video = 0x7f080035;
        public static final int video_processing = 0x7f08005a;
        public static final int select_video_info = 0x7f080036;
        public static final int select_video_page_delete = 0x7f080037;
        public static final int select_video_page_cancel = 0x7f080038;
        public static final int video_describe = 0x7f080062;
        public static final int preview_share = 0x7f080061;
        public static final int preview_video = 0x7f08005e;
        public static final int release_video = 0x7f08005f;
        public static final int mylistview_header_hint_normal = 0x7f080045;
        public static final int mylistview_header_hint_ready = 0x7f080046;
        public static final int mylistview_header_hint_loading = 0x7f080047;
        public static final int mylistview_header_last_time = 0x7f080048;
        public static final int mylistview_footer_hint_normal = 0x7f080049;
        public static final int mylistview_footer_hint_ready = 0x7f08004a;
        public static final int sv_myvideo_no_video_tips = 0x7f08004c;
        public static final int sv_default_title = 0x7f08004d;
        public static final int sv_share_title = 0x7f08004e;
        public static final int setting_title = 0x7f08004f;
        public static final int setting_feedback = 0x7f080050;
        public static final int setting_aboutus = 0x7f080051;
        public static final int aboutus_service_protocol = 0x7f080057;
        public static final int feedback_submit = 0x7f080052;
        public static final int feedback_hint = 0x7f080055;
        public static final int feedback_yyqun = 0x7f080053;
        public static final int feedback_qqqun = 0x7f080054;
        public static final int feedback_remaintextnum = 0x7f080056;
        public static final int feedback_failed = 0x7f080059;
        public static final int feedback_success = 0x7f080058;
        public static final int sv_new_vesion_update = 0x7f080079;
        public static final int sv_new_version = 0x7f08007c;
        public static final int sv_no_new_vesion = 0x7f08007a;
        public static final int sv_update = 0x7f080078;
        public static final int sv_pop_delete = 0x7f080075;
        public static final int sv_pop_report = 0x7f080076;
        public static final int sv_pop_cancel = 0x7f080077;
        public static final int sv_main_network_error = 0x7f080073;
        public static final int sv_main_network_error_retry = 0x7f080074;
        public static final int select_album = 0x7f080063;
        public static final int confirm_button = 0x7f080064;
        public static final int alert_into = 0x7f080065;
        public static final int more = 0x7f080066;
        public static final int sm_item_demo = 0x7f080067;
        public static final int sm_item_auth = 0x7f080068;
        public static final int plz_choose_wechat = 0x7f080069;
        public static final int get_token_format = 0x7f08006a;
        public static final int get_user_info_format = 0x7f08006b;
        public static final int get_other_info_format = 0x7f08006c;
        public static final int share_to_format = 0x7f08006d;
        public static final int not_yet_authorized = 0x7f08006e;
        public static final int update = 0x7f08006f;
        public static final int qzone_customer_share_style = 0x7f080070;
        public static final int qq_share_from_qqlogin = 0x7f080072;
        public static final int qq_share_way = 0x7f080071;
        public static final int instapager_login_html = 0x7f080000;
        public static final int share_release = 0x7f080060;
        public static final int sv_select_music_local_tips = 0x7f08003f;
        public static final int sv_select_music_local_nomusic = 0x7f08003e;
        public static final int demo_min_label = 0x7f080041;
        public static final int demo_max_label = 0x7f080042;
        public static final int sv_photography_differnt_samplerate = 0x7f080040;
        public static final int select_sticker_title = 0x7f080044;
        public static final int drag_to_path = 0x7f08005b;
        public static final int record_too_short = 0x7f08005c;
        public static final int myvideo_playerror = 0x7f08005d;
        public static final int sv_filter_tips = 0x7f08007d;
        public static final int sv_file_downloading = 0x7f08007e;
        public static final int sv_myvideo_uploading_error = 0x7f08007f;
        public static final int sv_myvideo_uploading_waiting = 0x7f080080;
        public static final int sv_myvideo_uploading_uploading = 0x7f080081;
        public static final int sv_update_ok = 0x7f080082;
        public static final int sv_update_cancel = 0x7f080083;
        public static final int sv_update_no_wifi = 0x7f080084;
        public static final int sv_update_no_wifi_title = 0x7f080085;
        public static final int sv_photography_no_change_during_recode = 0x7f080086;
        public static final int sv_photography_no_filter_change_during_recode = 0x7f080087;
        public static final int sv_photography_max_duration = 0x7f080088;
        public static final int sv_photography_max_segment = 0x7f080089;
        public static final int sv_photography_no_camera = 0x7f08008a;
        public static final int sv_photography_processing = 0x7f08008b;
        public static final int sv_videopreview_remaining = 0x7f08008c;
        public static final int sv_photography_exit_tips = 0x7f08008d;
        public static final int sv_photography_exit_tips_ok = 0x7f08008e;
        public static final int sv_photography_exit_tips_cancel = 0x7f08008f;
        public static final int sv_photography_device_not_support = 0x7f0800a7;
        public static final int sv_myvideosadapter_not_upload_yet = 0x7f080098;
        public static final int sv_videodetail_cant_playvideo = 0x7f080099;
        public static final int sv_filter_name_none = 0x7f08009a;
        public static final int sv_filter_name_lantian = 0x7f08009b;
        public static final int sv_filter_name_bailu = 0x7f08009d;
        public static final int sv_filter_name_hongxiu = 0x7f08009c;
        public static final int sv_filter_name_fendai = 0x7f08009e;
        public static final int sv_filter_name_feise = 0x7f08009f;
        public static final int sv_filter_name_hupo = 0x7f0800a1;
        public static final int sv_filter_name_heibai = 0x7f0800a2;
        public static final int sv_filter_name_yanzhi = 0x7f0800a0;
        public static final int sv_cutmusicpopupwindow_processing = 0x7f0800a4;
        public static final int sv_cutmusicpopupwindow_invalid_audio = 0x7f0800a3;
        public static final int sv_cutmusicpopupwindow_file_notexist = 0x7f0800a5;
        public static final int sv_mylistview_footer_hint_nomoredata = 0x7f08004b;
        public static final int sv_mylistview_failed_httpget = 0x7f0800a6;
        public static final int sv_selectmusic_select_music_tips = 0x7f080096;
        public static final int sv_selectvideo_no_more_video = 0x7f080097;
        public static final int sv_myvideo_delete_tips = 0x7f080090;
        public static final int sv_jubao_response = 0x7f080091;
        public static final int sv_jubao_response_no_network = 0x7f080092;
        public static final int sv_myvideo_delete_failed = 0x7f080094;
        public static final int sv_videodetail_nowifi_tips = 0x7f080095;
        public static final int sv_videodetail_copy_url = 0x7f0800a8;
        public static final int sv_update_no_connection = 0x7f08007b;
        public static final int sv_publish_failed = 0x7f080093;
        public static final int sv_myvideo_share_wechat = 0x7f0800a9;
        public static final int sv_myvideo_share_wechat_moments = 0x7f0800aa;
        public static final int sv_myvideo_share_sina = 0x7f0800ab;
        public static final int sv_myvideo_share_qq = 0x7f0800ac;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int SeekerStyle = 0x7f090002;
        public static final int ShareAnimation = 0x7f090003;
        public static final int welcomePage = 0x7f090004;
        public static final int ProgressBarLoading = 0x7f090006;
        public static final int Dialog = 0x7f090005;
    }
    public static final class styleable {
        public static final int GifTextureView[] = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#gifSource}
          attribute's value can be found in the {@link #GifTextureView} array.
        */
        public static final int GifTextureView_gifSource = 0;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#isOpaque}
          attribute's value can be found in the {@link #GifTextureView} array.
        */
        public static final int GifTextureView_isOpaque = 1;
        public static final int GifView[] = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#freezesAnimation}
          attribute's value can be found in the {@link #GifView} array.
        */
        public static final int GifView_freezesAnimation = 0;
        public static final int RoundProgressBar[] = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c
        };
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#deleteConfirmColor}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_deleteConfirmColor = 3;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#intervalAngle}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_intervalAngle = 7;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#maxDuration}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_maxDuration = 5;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#minDuration}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_minDuration = 6;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#minProgressColor}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_minProgressColor = 2;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#roundColor}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_roundColor = 0;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#roundProgressColor}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_roundProgressColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#roundWidth}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_roundWidth = 4;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#startAngle}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_startAngle = 8;
        /**
          <p>This symbol is the offset where the {@link com.yy.shortvideo.R.attr#style}
          attribute's value can be found in the {@link #RoundProgressBar} array.
        */
        public static final int RoundProgressBar_style = 9;
    };
}
