package com.VelleNex.EastShushanSpecial;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int progress_color_horizontal=0x7f020002;
    }
    public static final class id {
        public static final int IconIV=0x7f080000;
        public static final int action_settings=0x7f080003;
        public static final int progressBar=0x7f080001;
        public static final int progressTv=0x7f080002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int down_notification=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int Exit_Desc=0x7f050007;
        public static final int Exit_No=0x7f050009;
        public static final int Exit_Title=0x7f050006;
        public static final int Exit_Yes=0x7f050008;
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int ch_name=0x7f050005;
        public static final int hello_world=0x7f050003;
        public static final int service_name=0x7f050004;
        public static final int zy_class_name=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int progressBarHorizontal_color=0x7f060002;
    }
}
