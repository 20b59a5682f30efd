package com.ss.quickaction;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040007;
        public static final int grow_from_bottom=0x7f04000a;
        public static final int grow_from_bottomleft_to_topright=0x7f04000b;
        public static final int grow_from_bottomright_to_topleft=0x7f04000c;
        public static final int grow_from_top=0x7f04000d;
        public static final int grow_from_topleft_to_bottomright=0x7f04000e;
        public static final int grow_from_topright_to_bottomleft=0x7f04000f;
        public static final int pump_bottom=0x7f040014;
        public static final int pump_top=0x7f040016;
        public static final int rail=0x7f040018;
        public static final int shrink_from_bottom=0x7f040019;
        public static final int shrink_from_bottomleft_to_topright=0x7f04001a;
        public static final int shrink_from_bottomright_to_topleft=0x7f04001b;
        public static final int shrink_from_top=0x7f04001c;
        public static final int shrink_from_topleft_to_bottomright=0x7f04001d;
        public static final int shrink_from_topright_to_bottomleft=0x7f04001e;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020000;
        public static final int action_item_selected=0x7f020001;
        public static final int arrow_down=0x7f020002;
        public static final int arrow_up=0x7f020004;
        public static final int popup=0x7f020055;
    }
    public static final class id {
        public static final int arrow_down=0x7f0d0073;
        public static final int arrow_up=0x7f0d0072;
        public static final int content=0x7f0d0003;
        public static final int iv_icon=0x7f0d0000;
        public static final int scroller=0x7f0d0074;
        public static final int text=0x7f0d0031;
        public static final int tracks=0x7f0d0071;
        public static final int tv_title=0x7f0d0001;
    }
    public static final class layout {
        public static final int action_item_vertical=0x7f030000;
        public static final int popup_dialog=0x7f030029;
        public static final int popup_vertical=0x7f03002a;
    }
    public static final class string {
        public static final int app_name=0x7f060002;
        public static final int hello=0x7f060001;
    }
    public static final class style {
        public static final int Animations=0x7f080000;
        public static final int Animations_PopDownMenu=0x7f080001;
        public static final int Animations_PopDownMenu_Center=0x7f080002;
        public static final int Animations_PopDownMenu_Left=0x7f080003;
        public static final int Animations_PopDownMenu_Reflect=0x7f080005;
        public static final int Animations_PopDownMenu_Right=0x7f080004;
        public static final int Animations_PopUpMenu=0x7f080006;
        public static final int Animations_PopUpMenu_Center=0x7f080007;
        public static final int Animations_PopUpMenu_Left=0x7f080008;
        public static final int Animations_PopUpMenu_Reflect=0x7f08000a;
        public static final int Animations_PopUpMenu_Right=0x7f080009;
    }
}
