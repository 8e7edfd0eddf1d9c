package com.ralvavan.utils;

public final class R {
    public static final class anim {
        public static final int afau_spinner_indeterminate_anim = 2130968576;
    }
    public static final class attr {
        public static final int adInDensity = 2130771970;
        public static final int afDefaultSrc = 2130771968;
        public static final int afDotCount = 2130771973;
        public static final int afDotImage = 2130771971;
        public static final int afDotSpacing = 2130771972;
        public static final int afDotType = 2130771975;
        public static final int afOrientation = 2130771974;
        public static final int afUrl = 2130771969;
    }
    public static final class bool {
        public static final int appirator_test_mode = 2131230720;
    }
    public static final class color {
        public static final int appirator_button_end_color = 2131296257;
        public static final int appirator_button_start_color = 2131296256;
        public static final int appirator_button_text_color = 2131296258;
    }
    public static final class drawable {
        public static final int afau_spinner_0 = 2130837504;
        public static final int afau_spinner_1 = 2130837505;
        public static final int afau_spinner_10 = 2130837506;
        public static final int afau_spinner_11 = 2130837507;
        public static final int afau_spinner_2 = 2130837508;
        public static final int afau_spinner_3 = 2130837509;
        public static final int afau_spinner_4 = 2130837510;
        public static final int afau_spinner_5 = 2130837511;
        public static final int afau_spinner_6 = 2130837512;
        public static final int afau_spinner_7 = 2130837513;
        public static final int afau_spinner_8 = 2130837514;
        public static final int afau_spinner_9 = 2130837515;
        public static final int afau_spinner_background_frame = 2130837516;
        public static final int arrow_readmore = 2130837650;
        public static final int background_waiting = 2130837651;
        public static final int button_appirator = 2130837656;
        public static final int ic_fullscreen = 2130837658;
        public static final int ic_pause = 2130837660;
        public static final int ic_play = 2130837661;
        public static final int icon = 2130837662;
        public static final int media_control_bar_back = 2130837663;
        public static final int media_control_bar_strech = 2130837664;
        public static final int paged_indicator_dot = 2130837666;
        public static final int paged_indicator_dot_normal = 2130837667;
        public static final int paged_indicator_dot_selected = 2130837668;
        public static final int popup_arrow_bottom = 2130837669;
        public static final int popup_arrow_left = 2130837670;
        public static final int popup_arrow_right = 2130837671;
        public static final int popup_arrow_top = 2130837672;
        public static final int popup_edges = 2130837673;
        public static final int scrollbar_handle_holo_dark = 2130837674;
        public static final int scrollbar_handle_horizontal = 2130837675;
        public static final int scrollbar_handle_vertical = 2130837676;
    }
    public static final class id {
        public static final int cancel = 2131034136;
        public static final int cancelButton = 2131034178;
        public static final int caption = 2131034158;
        public static final int contener = 2131034156;
        public static final int contener2 = 2131034166;
        public static final int fullscreen = 2131034165;
        public static final int hdpi = 2131034114;
        public static final int horizontal = 2131034116;
        public static final int layout_progress = 2131034161;
        public static final int ldpi = 2131034112;
        public static final int linearLayout = 2131034174;
        public static final int linearLayout1 = 2131034151;
        public static final int linearLayout2 = 2131034175;
        public static final int mdpi = 2131034113;
        public static final int mediacontroller_progress = 2131034162;
        public static final int mediacontroller_progress2 = 2131034168;
        public static final int message = 2131034133;
        public static final int multiple = 2131034119;
        public static final int notifDownloadImage = 2131034170;
        public static final int notifDownloadLayout = 2131034169;
        public static final int notifDownloadProgressBar = 2131034172;
        public static final int notifDownloadSubTitle = 2131034173;
        public static final int notifDownloadTitle = 2131034171;
        public static final int notifGlobalProgressBar = 2131034185;
        public static final int notifGlobalText = 2131034184;
        public static final int notifImage = 2131034180;
        public static final int notifLayout = 2131034179;
        public static final int notifProgressBar = 2131034183;
        public static final int notifText = 2131034182;
        public static final int notifTitle = 2131034181;
        public static final int pause = 2131034157;
        public static final int progressBar1 = 2131034176;
        public static final int rate = 2131034134;
        public static final int rateLater = 2131034135;
        public static final int single = 2131034118;
        public static final int slash = 2131034163;
        public static final int textView2 = 2131034177;
        public static final int time = 2131034164;
        public static final int time_control = 2131034159;
        public static final int time_current = 2131034160;
        public static final int time_current2 = 2131034167;
        public static final int vertical = 2131034117;
        public static final int xhdpi = 2131034115;
    }
    public static final class integer {
        public static final int appirator_days_before_reminding = 2131165186;
        public static final int appirator_days_until_prompt = 2131165184;
        public static final int appirator_launches_until_prompt = 2131165185;
    }
    public static final class layout {
        public static final int appirater = 2130903045;
        public static final int media_controller = 2130903052;
        public static final int media_controller_recorder = 2130903053;
        public static final int notification_template_download = 2130903054;
        public static final int progress_layout = 2130903055;
        public static final int status_bar_progress_download_last = 2130903057;
        public static final int status_double_progress_download = 2130903058;
        public static final int status_error = 2130903059;
        public static final int status_simple = 2130903060;
    }
    public static final class string {
        public static final int afutils_unzip_task_progress_done = 2131099677;
        public static final int afutils_unzip_task_progress_rm_old = 2131099675;
        public static final int afutils_unzip_task_progress_unziping = 2131099676;
        public static final int appirator_app_title = 2131099685;
        public static final int appirator_market_url = 2131099686;
        public static final int confirm_cancel = 2131099658;
        public static final int download_error = 2131099650;
        public static final int download_error_cannot_resume = 2131099651;
        public static final int download_error_device_not_found = 2131099657;
        public static final int download_error_file_already_exists = 2131099652;
        public static final int download_error_http_data_error = 2131099653;
        public static final int download_error_insufficient_space = 2131099654;
        public static final int download_error_too_many_redirects = 2131099655;
        public static final int download_error_unhandled_http_code = 2131099656;
        public static final int download_task_error_connection_lost = 2131099667;
        public static final int download_task_error_no_enough_space_sdard = 2131099666;
        public static final int download_task_error_no_space_sdard = 2131099665;
        public static final int download_task_label_download_finished = 2131099669;
        public static final int download_task_label_downloading = 2131099668;
        public static final int error_connection_lost = 2131099664;
        public static final int error_no_active_connection = 2131099662;
        public static final int error_no_connection = 2131099661;
        public static final int error_not_enough_space_sdard = 2131099663;
        public static final int no = 2131099660;
        public static final int rate = 2131099682;
        public static final int rate_cancel = 2131099684;
        public static final int rate_later = 2131099683;
        public static final int rate_message = 2131099681;
        public static final int rate_title = 2131099680;
        public static final int task_notif_pending_download = 2131099678;
        public static final int task_notif_pending_downloads = 2131099679;
        public static final int unzip_ioerror = 2131099671;
        public static final int unzip_task_error_cancelled = 2131099674;
        public static final int unzip_task_error_filenotfound = 2131099672;
        public static final int unzip_task_error_nospace = 2131099670;
        public static final int unzip_task_error_ziperror = 2131099673;
        public static final int utils_cancel = 2131099649;
        public static final int utils_extracting = 2131099648;
        public static final int yes = 2131099659;
    }
    public static final class style {
        public static final int ForceDialogThemeSelector = 2131361794;
        public static final int NotificationText = 2131361792;
        public static final int NotificationTitle = 2131361793;
        public static final int appiratorButton = 2131361795;
    }
    public static final class styleable {
        public static final int[] AsyncImageView = { 2130771968, 2130771969, 2130771970 };
        public static final int AsyncImageView_adInDensity = 2;
        public static final int AsyncImageView_afDefaultSrc = 0;
        public static final int AsyncImageView_afUrl = 1;
        public static final int[] PageIndicator = { 2130771971, 2130771972, 2130771973, 2130771974, 2130771975 };
        public static final int PageIndicator_afDotCount = 2;
        public static final int PageIndicator_afDotImage = 0;
        public static final int PageIndicator_afDotSpacing = 1;
        public static final int PageIndicator_afDotType = 4;
        public static final int PageIndicator_afOrientation = 3;
    }
}
