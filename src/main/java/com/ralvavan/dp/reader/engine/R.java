package com.ralvavan.dp.reader.engine;

public final class R {
    public static final class anim {
        public static final int afau_spinner_indeterminate_anim=0x7f040000;
        public static final int afdpreader_none=0x7f040003;
        public static final int afdpreader_slide_bottom_to_top=0x7f040004;
        public static final int afdpreader_slide_top_to_bottom=0x7f040005;
    }
    public static final class attr {
        public static final int afDefaultSrc=0x7f010000;
        public static final int afUrl=0x7f010001;
        public static final int adInDensity=0x7f010002;
        public static final int afDotImage=0x7f010003;
        public static final int afDotSpacing=0x7f010004;
        public static final int afDotCount=0x7f010005;
        public static final int afOrientation=0x7f010006;
        public static final int afDotType=0x7f010007;
    }
    public static final class bool {
        public static final int appirator_test_mode=0x7f080000;
    }
    public static final class color {
        public static final int appirator_button_end_color=0x7f090001;
        public static final int appirator_button_start_color=0x7f090000;
        public static final int appirator_button_text_color=0x7f090002;
    }
    public static final class drawable {
        public static final int afau_spinner_0=0x7f020000;
        public static final int afau_spinner_1=0x7f020001;
        public static final int afau_spinner_10=0x7f020002;
        public static final int afau_spinner_11=0x7f020003;
        public static final int afau_spinner_2=0x7f020004;
        public static final int afau_spinner_3=0x7f020005;
        public static final int afau_spinner_4=0x7f020006;
        public static final int afau_spinner_5=0x7f020007;
        public static final int afau_spinner_6=0x7f020008;
        public static final int afau_spinner_7=0x7f020009;
        public static final int afau_spinner_8=0x7f02000a;
        public static final int afau_spinner_9=0x7f02000b;
        public static final int afau_spinner_background_frame=0x7f02000c;
        public static final int afdpreader_default_cover=0x7f020029;
        public static final int afdpreaderengine_background_waiting=0x7f020078;
        public static final int afdpreaderengine_dp_scrollbar_handle_holo_dark=0x7f020079;
        public static final int afdpreaderengine_gallery_image_waiting=0x7f02007a;
        public static final int afdpreaderengine_gallery_spinner=0x7f02007b;
        public static final int afdpreaderengine_gallery_spinner_default=0x7f02007c;
        public static final int afdpreaderengine_gallery_spinner_selected=0x7f02007d;
        public static final int afdpreaderengine_ic_fullscreen=0x7f02007e;
        public static final int afdpreaderengine_info_window_bubble=0x7f02007f;
        public static final int afdpreaderengine_map_error=0x7f020080;
        public static final int afdpreaderengine_map_fullscreen_btn=0x7f020081;
        public static final int afdpreaderengine_map_problem=0x7f020082;
        public static final int afdpreaderengine_marker_green=0x7f020083;
        public static final int afdpreaderengine_marker_purple=0x7f020084;
        public static final int afdpreaderengine_marker_red=0x7f020085;
        public static final int afdpreaderengine_right_arrow=0x7f020086;
        public static final int afdpreaderengine_simpledraw_brush=0x7f020087;
        public static final int afdpreaderengine_simpledraw_cellshadow=0x7f020088;
        public static final int afdpreaderengine_simpledraw_showmodel=0x7f020089;
        public static final int afdpreaderengine_video_problem=0x7f02008a;
        public static final int afdpreadermodel_button_close=0x7f02008b;
        public static final int afdpreadermodel_button_help=0x7f02008c;
        public static final int afdpreadermodel_button_search=0x7f02008d;
        public static final int afdpreadermodel_button_settings=0x7f02008e;
        public static final int arrow_readmore=0x7f020092;
        public static final int background_waiting=0x7f020093;
        public static final int button_appirator=0x7f020098;
        public static final int ic_fullscreen=0x7f02009a;
        public static final int ic_pause=0x7f02009c;
        public static final int ic_play=0x7f02009d;
        public static final int icon=0x7f02009e;
        public static final int media_control_bar_back=0x7f02009f;
        public static final int media_control_bar_strech=0x7f0200a0;
        public static final int paged_indicator_dot=0x7f0200a2;
        public static final int paged_indicator_dot_normal=0x7f0200a3;
        public static final int paged_indicator_dot_selected=0x7f0200a4;
        public static final int popup_arrow_bottom=0x7f0200a5;
        public static final int popup_arrow_left=0x7f0200a6;
        public static final int popup_arrow_right=0x7f0200a7;
        public static final int popup_arrow_top=0x7f0200a8;
        public static final int popup_edges=0x7f0200a9;
        public static final int scrollbar_handle_holo_dark=0x7f0200aa;
        public static final int scrollbar_handle_horizontal=0x7f0200ab;
        public static final int scrollbar_handle_vertical=0x7f0200ac;
    }
    public static final class id {
        public static final int ldpi=0x7f050000;
        public static final int mdpi=0x7f050001;
        public static final int xhdpi=0x7f050003;
        public static final int hdpi=0x7f050002;
        public static final int horizontal=0x7f050004;
        public static final int single=0x7f050006;
        public static final int multiple=0x7f050007;
        public static final int vertical=0x7f050005;
        public static final int message=0x7f050015;
        public static final int rate=0x7f050016;
        public static final int rateLater=0x7f050017;
        public static final int cancel=0x7f050018;
        public static final int linearLayout1=0x7f050027;
        public static final int progressBar1=0x7f050040;
        public static final int caption=0x7f05002e;
        public static final int pause=0x7f05002d;
        public static final int fullscreen=0x7f050035;
        public static final int time_current=0x7f050030;
        public static final int time=0x7f050034;
        public static final int slash=0x7f050033;
        public static final int textView2=0x7f050041;
        public static final int notifLayout=0x7f050043;
        public static final int notifImage=0x7f050044;
        public static final int notifTitle=0x7f050045;
        public static final int notifProgressBar=0x7f050047;
        public static final int notifText=0x7f050046;
        public static final int notifGlobalText=0x7f050048;
        public static final int notifGlobalProgressBar=0x7f050049;
        public static final int cancelButton=0x7f050042;
        public static final int linearLayout=0x7f05003e;
        public static final int linearLayout2=0x7f05003f;
        public static final int mediacontroller_progress2=0x7f050038;
        public static final int time_current2=0x7f050037;
        public static final int contener2=0x7f050036;
        public static final int contener=0x7f05002c;
        public static final int notifDownloadProgressBar=0x7f05003c;
        public static final int notifDownloadTitle=0x7f05003b;
        public static final int notifDownloadImage=0x7f05003a;
        public static final int notifDownloadLayout=0x7f050039;
        public static final int notifDownloadSubTitle=0x7f05003d;
        public static final int mediacontroller_progress=0x7f050032;
        public static final int time_control=0x7f05002f;
        public static final int layout_progress=0x7f050031;
    }
    public static final class integer {
        public static final int appirator_days_before_reminding=0x7f070002;
        public static final int appirator_days_until_prompt=0x7f070000;
        public static final int appirator_launches_until_prompt=0x7f070001;
    }
    public static final class layout {
        public static final int afdpreaderengine_gallery_spinner_button=0x7f030001;
        public static final int afdpreaderengine_gallery_spinner_item=0x7f030002;
        public static final int afdpreaderengine_webview=0x7f030003;
        public static final int afdpreaderengine_webviewwithoutdoubletap=0x7f030004;
        public static final int appirater=0x7f030005;
        public static final int media_controller=0x7f03000c;
        public static final int media_controller_recorder=0x7f03000d;
        public static final int notification_template_download=0x7f03000e;
        public static final int progress_layout=0x7f03000f;
        public static final int status_bar_progress_download_last=0x7f030011;
        public static final int status_double_progress_download=0x7f030012;
        public static final int status_error=0x7f030013;
        public static final int status_simple=0x7f030014;
    }
    public static final class string {
        public static final int afdpreaderengine_app_name=0x7f0600f9;
        public static final int afdpreaderengine_cant_read_file=0x7f0600fa;
        public static final int afdpreaderengine_dialog_title_error=0x7f0600fc;
        public static final int afdpreaderengine_dialog_btn_close=0x7f0600fd;
        public static final int afdpreaderengine_send_email=0x7f0600fb;
        public static final int afdpreaderengine_error_mailapp_notfound=0x7f0600fe;
        public static final int afdpreaderengine_error_browserapp_notfound=0x7f0600ff;
        public static final int afdpreaderengine_lesound_no_file=0x7f060100;
        public static final int afdpreaderengine_lesound_record=0x7f060101;
        public static final int afdpreaderengine_levideo_fullscreen=0x7f060102;
        public static final int afdpreaderengine_levideo_fullscreen_question=0x7f060103;
        public static final int afdpreaderengine_levideo_fullscreen_no=0x7f060104;
        public static final int afdpreaderengine_levideo_fullscreen_yes=0x7f060105;
        public static final int afdpreaderengine_levideo_loading=0x7f060106;
        public static final int afdpreaderengine_levideo_can_t_read_video_file=0x7f060107;
        public static final int afdpreadermodel_menubar_label_page=0x7f0600ea;
        public static final int afdpreadermodel_menubar_label_page_of=0x7f0600eb;
        public static final int afdpreadermodel_menubar_spinner=0x7f0600ec;
        public static final int afdpreadermodel_menubar_item_close=0x7f0600ed;
        public static final int afdpreadermodel_menubar_item_abig=0x7f0600f1;
        public static final int afdpreadermodel_menubar_item_browser=0x7f0600f0;
        public static final int afdpreadermodel_menubar_item_addbookmark=0x7f0600f5;
        public static final int afdpreadermodel_menubar_item_addnote=0x7f0600f4;
        public static final int afdpreaderengine_lemap_text_view_full_screen=0x7f06010f;
        public static final int afdpreaderengine_name_request=0x7f060115;
        public static final int afdpreaderengine_fatal_error_cant_find_document=0x7f060113;
        public static final int afdpreaderengine_fatal_error_cant_parse_document=0x7f060112;
        public static final int afdpreaderengine_ledraw_saving=0x7f060119;
        public static final int afdpreaderengine_fatal_error_cant_find_reader=0x7f060114;
        public static final int afdpreaderengine_scores=0x7f060116;
        public static final int afdpreaderengine_submit_score=0x7f060117;
        public static final int afdpreaderengine_ledraw_wait=0x7f060118;
        public static final int afdpreaderengine_ledraw_error=0x7f06011a;
        public static final int afdpreaderengine_lemap_map_error_text_view=0x7f060110;
        public static final int afdpreaderengine_lemap_amazon_map_api_key=0x7f060111;
        public static final int afdpreaderengine_lemap_btn_geolocalitaion_ok=0x7f060108;
        public static final int afdpreaderengine_lemap_btn_go_to_origine=0x7f060109;
        public static final int afdpreaderengine_lemap_btn_geolocalisation_waiting=0x7f06010a;
        public static final int afdpreaderengine_lemap_btn_maptype_hybrid=0x7f06010b;
        public static final int afdpreaderengine_lemap_btn_maptype_terrain=0x7f06010c;
        public static final int afdpreaderengine_lemap_btn_maptype_satellite=0x7f06010d;
        public static final int afdpreaderengine_lemap_btn_maptype_standard=0x7f06010e;
        public static final int afdpreadermodel_menubar_item_settings=0x7f0600ee;
        public static final int afdpreadermodel_menubar_item_help=0x7f0600ef;
        public static final int afdpreadermodel_menubar_item_asmall=0x7f0600f2;
        public static final int afdpreadermodel_menubar_item_summary=0x7f0600f3;
        public static final int afdpreadermodel_menubar_item_search=0x7f0600f6;
        public static final int afdpreadermodel_menubar_item_gallery=0x7f0600f7;
        public static final int afdpreadermodel_menubar_item_showbookmarks=0x7f0600f8;
        public static final int afutils_unzip_task_progress_rm_old=0x7f06001b;
        public static final int afutils_unzip_task_progress_unziping=0x7f06001c;
        public static final int afutils_unzip_task_progress_done=0x7f06001d;
        public static final int appirator_app_title=0x7f060025;
        public static final int appirator_market_url=0x7f060026;
        public static final int download_error=0x7f060002;
        public static final int download_error_cannot_resume=0x7f060003;
        public static final int download_error_file_already_exists=0x7f060004;
        public static final int download_error_http_data_error=0x7f060005;
        public static final int download_error_insufficient_space=0x7f060006;
        public static final int download_error_device_not_found=0x7f060009;
        public static final int download_error_too_many_redirects=0x7f060007;
        public static final int download_error_unhandled_http_code=0x7f060008;
        public static final int confirm_cancel=0x7f06000a;
        public static final int download_task_error_no_space_sdard=0x7f060011;
        public static final int download_task_error_no_enough_space_sdard=0x7f060012;
        public static final int download_task_error_connection_lost=0x7f060013;
        public static final int download_task_label_downloading=0x7f060014;
        public static final int download_task_label_download_finished=0x7f060015;
        public static final int error_no_connection=0x7f06000d;
        public static final int error_no_active_connection=0x7f06000e;
        public static final int yes=0x7f06000b;
        public static final int no=0x7f06000c;
        public static final int error_not_enough_space_sdard=0x7f06000f;
        public static final int error_connection_lost=0x7f060010;
        public static final int unzip_task_error_nospace=0x7f060016;
        public static final int unzip_ioerror=0x7f060017;
        public static final int unzip_task_error_filenotfound=0x7f060018;
        public static final int unzip_task_error_ziperror=0x7f060019;
        public static final int unzip_task_error_cancelled=0x7f06001a;
        public static final int task_notif_pending_download=0x7f06001e;
        public static final int task_notif_pending_downloads=0x7f06001f;
        public static final int rate_message=0x7f060021;
        public static final int rate=0x7f060022;
        public static final int rate_title=0x7f060020;
        public static final int rate_later=0x7f060023;
        public static final int rate_cancel=0x7f060024;
        public static final int utils_extracting=0x7f060000;
        public static final int utils_cancel=0x7f060001;
    }
    public static final class style {
        public static final int ForceDialogThemeSelector=0x7f0a0002;
        public static final int NotificationText=0x7f0a0000;
        public static final int NotificationTitle=0x7f0a0001;
        public static final int appiratorButton=0x7f0a0003;
        public static final int AFDPReaderBlackThemeTranslucentFullScreen=0x7f0a000d;
        public static final int AFDPReaderBlackThemeFullScreen=0x7f0a000c;
    }
    public static final class styleable {
        public static final int[] AsyncImageView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AsyncImageView_adInDensity = 2;
        public static final int AsyncImageView_afDefaultSrc = 0;
        public static final int AsyncImageView_afUrl = 1;
        public static final int[] PageIndicator = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007
        };
        public static final int PageIndicator_afDotCount = 2;
        public static final int PageIndicator_afDotImage = 0;
        public static final int PageIndicator_afDotSpacing = 1;
        public static final int PageIndicator_afDotType = 4;
        public static final int PageIndicator_afOrientation = 3;
    };
}
