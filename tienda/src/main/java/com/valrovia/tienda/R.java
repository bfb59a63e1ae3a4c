package com.valrovia.tienda;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int brand_logo = 0x7f020000;
        public static final int home_hero = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
    }
    public static final class raw {
        public static final int jsqr = 0x7f060000;
        public static final int keep_arcore = 0x7f060001;
        public static final int poppins_license = 0x7f060002;
        public static final int site_translations = 0x7f060003;
    }
    public static final class xml { public static final int network_security_config = 0x7f050000; }
    public static final class font {
        public static final int poppins_extra_bold = 0x7f030000;
        public static final int poppins_regular = 0x7f030001;
    }
    public static final class style { public static final int AppTheme = 0x7f080000; }
    public static final class layout { public static final int __arcore_education = 0x7f040000; }
    public static final class id {
        public static final int __arcore_cancelButton = 0x7f090001;
        public static final int __arcore_continueButton = 0x7f090002;
        public static final int __arcore_messageText = 0x7f090000;
    }
    public static final class string {
        public static final int __arcore_cancel = 0x7f070000;
        public static final int __arcore_continue = 0x7f070001;
        public static final int __arcore_install_app = 0x7f070002;
        public static final int __arcore_install_feature = 0x7f070003;
        public static final int __arcore_installing = 0x7f070004;
    }
}
