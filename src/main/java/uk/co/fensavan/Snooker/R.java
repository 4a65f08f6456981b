package uk.co.fensavan.Snooker;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int ambient_loop=0x7f040000;
        public static final int applause1=0x7f040001;
        public static final int applause2=0x7f040002;
        public static final int applause3=0x7f040003;
        public static final int ballball=0x7f040004;
        public static final int ballpocket=0x7f040005;
        public static final int fetune=0x7f040006;
        public static final int fetune_soundalike=0x7f040007;
        public static final int menu=0x7f040008;
        public static final int miss1=0x7f040009;
        public static final int miss2=0x7f04000a;
        public static final int miss3=0x7f04000b;
        public static final int strike=0x7f04000c;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int buy_button=0x7f050005;
        public static final int connect_button=0x7f050007;
        public static final int connect_dialog_body=0x7f050004;
        public static final int connect_dialog_title=0x7f050003;
        public static final int error_body_CHECK_IN_PROGRESS=0x7f05000c;
        public static final int error_body_INVALID_PACKAGE_NAME=0x7f050009;
        public static final int error_body_INVALID_PUBLIC_KEY=0x7f05000d;
        public static final int error_body_MISSING_PERMISSION=0x7f05000e;
        public static final int error_body_NON_MATCHING_UID=0x7f05000a;
        public static final int error_body_NOT_MARKET_MANAGED=0x7f05000b;
        public static final int error_body_UNKNOWN=0x7f05000f;
        public static final int error_title=0x7f050008;
        public static final int quit_button=0x7f050006;
        public static final int unlicensed_dialog_body=0x7f050002;
        public static final int unlicensed_dialog_title=0x7f050001;
    }
}
