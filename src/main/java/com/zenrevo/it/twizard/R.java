package com.zenrevo.it.twizard;

public final class R {
    public static final class anim {
        public static final int appear=0x7f040000;
        public static final int disappear=0x7f040001;
        public static final int push_left_in=0x7f040002;
        public static final int push_left_out=0x7f040003;
    }
    public static final class array {
        public static final int supported_languages=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int abblogo=0x7f020000;
        public static final int back=0x7f020001;
        public static final int btn_back=0x7f020002;
        public static final int btn_back_d=0x7f020003;
        public static final int btn_back_r=0x7f020004;
        public static final int btn_home=0x7f020005;
        public static final int btn_home_d=0x7f020006;
        public static final int btn_home_r=0x7f020007;
        public static final int btn_info=0x7f020008;
        public static final int btn_info_d=0x7f020009;
        public static final int btn_info_r=0x7f02000a;
        public static final int btn_next=0x7f02000b;
        public static final int btn_next_d=0x7f02000c;
        public static final int btn_next_r=0x7f02000d;
        public static final int btn_send=0x7f02000e;
        public static final int btn_send_r=0x7f02000f;
        public static final int home=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int info=0x7f020012;
        public static final int next=0x7f020013;
        public static final int send=0x7f020014;
        public static final int splash=0x7f020015;
        public static final int toolbar=0x7f020016;
        public static final int toolbar_bottom=0x7f020017;
    }
    public static final class id {
        public static final int frameLayoutDown=0x7f070008;
        public static final int frameLayoutTop=0x7f070002;
        public static final int ibBack=0x7f07000a;
        public static final int ibHome=0x7f070004;
        public static final int ibInfo=0x7f070006;
        public static final int ibNext=0x7f07000b;
        public static final int ibSend=0x7f07000d;
        public static final int imageABB=0x7f070001;
        public static final int imgSplash=0x7f07000f;
        public static final int llABBSplash=0x7f070000;
        public static final int llSplash=0x7f07000e;
        public static final int tlfooter=0x7f070009;
        public static final int tlheader=0x7f070003;
        public static final int tvInfo=0x7f070005;
        public static final int webView=0x7f070007;
        public static final int view=0x7f07000c;
    }
    public static final class layout {
        public static final int abbsplash=0x7f030000;
        public static final int browser=0x7f030001;
        public static final int info=0x7f030002;
        public static final int main=0x7f030003;
        public static final int splash=0x7f030004;
    }
    public static final class string {
        public static final int English=0x7f050005;
        public static final int French=0x7f05000a;
        public static final int German=0x7f050006;
        public static final int Italian=0x7f050004;
        public static final int Loading=0x7f05000b;
        public static final int Russian=0x7f050009;
        public static final int Spanish=0x7f050007;
        public static final int Swedish=0x7f050008;
        public static final int app_name=0x7f050000;
        public static final int confirmLanguage=0x7f050003;
        public static final int no=0x7f050002;
        public static final int yes=0x7f050001;
    }
}
