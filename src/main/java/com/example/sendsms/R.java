package com.example.sendsms;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int btnConf=0x7f070001;
        public static final int btnclose=0x7f070005;
        public static final int btnsend=0x7f070003;
        public static final int btnstop=0x7f070004;
        public static final int btntest=0x7f070002;
        public static final int idNum=0x7f070007;
        public static final int idzc=0x7f070008;
        public static final int info=0x7f070000;
        public static final int menu_settings=0x7f07000b;
        public static final int system_ip=0x7f070006;
        public static final int system_port=0x7f070009;
        public static final int userflag=0x7f07000a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int system_set=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
