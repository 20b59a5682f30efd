package com.ss.widgetpicker;

public final class R {
	public static final class dimen {
		public static final int l_wp_icon_size=0x7f070002;
		public static final int l_wp_indicator_size=0x7f070003;
		public static final int l_wp_item_widget_height=0x7f070001;
		public static final int l_wp_item_widget_width=0x7f070000;
	}
	public static final class drawable {
		public static final int l_wp_bg_item=0x7f020053;
		public static final int l_wp_ic_pick_widget=0x7f020054;
	}
	public static final class id {
		public static final int header=0x7f0d004f;
		public static final int imagePreview=0x7f0d003e;
		public static final int imageView1=0x7f0d0059;
		public static final int layoutPreview=0x7f0d0036;
		public static final int layout_title=0x7f0d0058;
		public static final int linearIndicator=0x7f0d005a;
		public static final int pager=0x7f0d005b;
		public static final int root=0x7f0d0002;
		public static final int textCount=0x7f0d0057;
		public static final int textTitle=0x7f0d003a;
	}
	public static final class layout {
		public static final int l_wp_item_widget_preview=0x7f03001b;
		public static final int l_wp_layout_pick_widget=0x7f03001c;
	}
	public static final class string {
		public static final int l_wp_pick_widget=0x7f060000;
	}
}
