package com.calnelix.ircam;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public static final int device_filter=2131099648;
        public static final int provider_paths=2131099649;
        public static final int settings=2131099650;
    }
    public static final class string {
        public static final int app_name=2131296256;
        public static final int cancel=2131296257;
        public static final int delete=2131296258;
        public static final int images_will_be_deleted=2131296259;
        public static final int latencyField=2131296260;
        public static final int latencyValue=2131296261;
        public static final int library=2131296262;
        public static final int logInfo=2131296263;
        public static final int open_via=2131296264;
        public static final int select_application=2131296265;
        public static final int selected=2131296266;
        public static final int setting_title=2131296267;
        public static final int splash_screen=2131296268;
        public static final int syncField=2131296269;
        public static final int syncValue=2131296270;
        public static final int sync_field=2131296271;
        public static final int waiting_for_connection=2131296272;
    }
    public static final class raw {
        public static final int calnelix_fragment_shader_source=2131165184;
        public static final int calnelix_vertex_shader_source=2131165185;
        public static final int terms_of_use=2131165186;
    }
    public static final class mipmap {
        public static final int ic_launcher=2130903040;
    }
    public static final class menu {
        public static final int setting=2131361792;
    }
    public static final class layout {
        public static final int gallery=2130968576;
        public static final int main=2130968577;
        public static final int splash_screen=2130968578;
        public static final int terms_of_use=2130968579;
        public static final int waiting_for_connection=2130968580;
    }
    public static final class id {
        public static final int batteryIndicator=2131427341;
        public static final int cameraView=2131427337;
        public static final int cancelButton=2131427329;
        public static final int cancelButtonContainer=2131427328;
        public static final int controlPanel=2131427347;
        public static final int deleteButton=2131427333;
        public static final int deleteButtonContainer=2131427332;
        public static final int fisheye=2131427343;
        public static final int fisheyeContainer=2131427342;
        public static final int galleryGridView=2131427336;
        public static final int irIndicator=2131427338;
        public static final int latency=2131427358;
        public static final int libraryTextView=2131427331;
        public static final int menu_settings=2131427359;
        public static final int muteMic=2131427340;
        public static final int muteMicContainer=2131427339;
        public static final int photoBurstCounter=2131427345;
        public static final int photoTextView=2131427349;
        public static final int recordButton=2131427348;
        public static final int recordTimer=2131427344;
        public static final int recordingIndicator=2131427346;
        public static final int selectedTextView=2131427330;
        public static final int shareButton=2131427335;
        public static final int shareButtonContainer=2131427334;
        public static final int splashScreenBackground=2131427354;
        public static final int sync=2131427357;
        public static final int termsOfUse=2131427353;
        public static final int termsOfUseContainer=2131427352;
        public static final int termsOfUseContentWebView=2131427355;
        public static final int thumbnailImage=2131427351;
        public static final int videoTextView=2131427350;
        public static final int waitingForConnectionBackground=2131427356;
    }
    public static final class drawable {
        public static final int battery_level_0=2130837504;
        public static final int battery_level_1=2130837505;
        public static final int battery_level_2=2130837506;
        public static final int battery_level_3=2130837507;
        public static final int battery_level_4=2130837508;
        public static final int battery_level_5=2130837509;
        public static final int battery_level_6=2130837510;
        public static final int battery_level_7=2130837511;
        public static final int battery_level_8=2130837512;
        public static final int check_selected=2130837513;
        public static final int cross=2130837514;
        public static final int delete_button=2130837515;
        public static final int emagin_logo=2130837516;
        public static final int fisheye_off=2130837517;
        public static final int fisheye_on=2130837518;
        public static final int ic_photo_white=2130837519;
        public static final int ic_toc_white_48px=2130837520;
        public static final int ic_warning_white=2130837521;
        public static final int ir_cam_connect_landscape=2130837522;
        public static final int ir_cam_connect_portrait=2130837523;
        public static final int ir_cam_landscape=2130837524;
        public static final int ir_cam_portrait=2130837525;
        public static final int ir_indicator_off=2130837526;
        public static final int ir_indicator_on=2130837527;
        public static final int mute_icon=2130837528;
        public static final int play_button=2130837529;
        public static final int record_video_button=2130837530;
        public static final int record_video_button_selected=2130837531;
        public static final int record_video_button_selector=2130837532;
        public static final int recording_indicator=2130837533;
        public static final int share_button=2130837534;
        public static final int stop_record_video_button=2130837535;
        public static final int stop_record_video_button_selected=2130837536;
        public static final int stop_record_video_button_selector=2130837537;
        public static final int take_photo_button=2130837538;
        public static final int take_photo_button_selected=2130837539;
        public static final int take_photo_button_selector=2130837540;
        public static final int unmute_icon=2130837541;
        public static final int waiting_for_connection=2130837542;
    }
    public static final class color {
        public static final int black_30_percentage_transparent=2131230720;
        public static final int emagin_main_theme=2131230721;
        public static final int mode_active=2131230722;
        public static final int mode_inactive=2131230723;
    }
    public static final class attr {
    }
    public static final class anim {
        public static final int fade_in=2131034112;
        public static final int fade_out=2131034113;
    }
}
