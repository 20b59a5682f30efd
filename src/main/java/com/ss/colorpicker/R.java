package com.ss.colorpicker;

public final class R {
    public static final class dimen {
        public static final int l_cp_dlg_width = 2131165195;
        public static final int l_cp_dp256 = 2131165192;
        public static final int l_cp_dp40 = 2131165193;
        public static final int l_cp_r = 2131165194;
    }

    public static final class drawable {
        public static final int l_cp_check = 2130837577;
        public static final int l_cp_check_repeat = 2130837578;
    }

    public static final class id {
        public static final int RelativeLayout1 = 2131558469;
        public static final int TextView1 = 2131558473;
        public static final int btnCancel = 2131558472;
        public static final int btnOk = 2131558413;
        public static final int editARGB = 2131558470;
        public static final int frameColorField = 2131558467;
        public static final int frameHueBar = 2131558466;
        public static final int frameOpacityBar = 2131558468;
        public static final int linearLayout1 = 2131558429;
        public static final int linearRecent = 2131558474;
        public static final int preview = 2131558475;
        public static final int textARGB = 2131558471;
    }

    public static final class layout {
        public static final int l_cp_color_picker_dlg = 2130903060;
        public static final int l_cp_pref_widget = 2130903061;
    }
}
