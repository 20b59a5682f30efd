package com.ss.iconpack;

public final class R {
    public static final class drawable {
        public static final int l_ip_ic_check_white_selector=0x7f02004b;
        public static final int l_ip_ic_checked_white=0x7f02004c;
        public static final int l_ip_ic_download=0x7f02004d;
        public static final int l_ip_ic_handle=0x7f02004e;
        public static final int l_ip_ic_pick_icon=0x7f02004f;
        public static final int l_ip_ic_sample_icon=0x7f020050;
        public static final int l_ip_ic_search=0x7f020051;
        public static final int l_ip_ic_unchecked_white=0x7f020052;
        public static final int l_ip_transparent=0x7f02005a;
    }
    public static final class id {
        public static final int check=0x7f0d004c;
        public static final int checkWhiteBg=0x7f0d0050;
        public static final int content=0x7f0d0003;
        public static final int editSearch=0x7f0d0053;
        public static final int gridView=0x7f0d0051;
        public static final int icon=0x7f0d0029;
        public static final int image1=0x7f0d0034;
        public static final int imageSearch=0x7f0d0052;
        public static final int imageView=0x7f0d004d;
        public static final int layoutTitle=0x7f0d004e;
        public static final int listView=0x7f0d0056;
        public static final int menuLightBg=0x7f0d0099;
        public static final int root=0x7f0d0002;
        public static final int slidingDrawer=0x7f0d0054;
        public static final int text=0x7f0d0031;
        public static final int text1=0x7f0d002a;
        public static final int handle=0x7f0d0055;
        public static final int header=0x7f0d004f;
    }
    public static final class layout {
        public static final int l_ip_item_icon_pack=0x7f030016;
        public static final int l_ip_item_icon_pack_list=0x7f030017;
        public static final int l_ip_item_pick_icon=0x7f030018;
        public static final int l_ip_layout_image_view=0x7f030019;
        public static final int l_ip_layout_pick_icon=0x7f03001a;
    }
    public static final class menu {
        public static final int l_ip_action_bar=0x7f0c0003;
    }
    public static final class dimen {
        public static final int l_ip_padding=0x7f070004;
        public static final int l_ip_grid_right_margin=0x7f070005;
        public static final int l_ip_icon_size=0x7f070006;
        public static final int l_ip_icon_padding=0x7f070007;
    }
    public static final class string {
        public static final int l_ip_application=0x7f060008;
        public static final int l_ip_default=0x7f060005;
        public static final int l_ip_download=0x7f060006;
        public static final int l_ip_wait=0x7f060007;
        public static final int l_ip_format_loading=0x7f060004;
        public static final int l_ip_pick_icon=0x7f060003;
    }
}
