package com.ss.cropimage;

public final class R {
    public static final class drawable {
        public static final int l_ci_camera_crop_height = 2130837574;
        public static final int l_ci_camera_crop_width = 2130837575;
        public static final int l_ci_indicator_autocrop = 2130837576;
    }

    public static final class id {
        public static final int discard = 2131558465;
        public static final int image = 2131558463;
        public static final int save = 2131558464;
    }

    public static final class layout {
        public static final int l_ci_cropimage = 2130903059;
    }
}
