package com.zalrivia.myotherapps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int batterybenchicon=0x7f020000;
        public static final int ic_launcher=0x7f020004;
        public static final int pleasecallmeicon=0x7f02000c;
        public static final int prompteuricon=0x7f02000d;
    }
    public static final class id {
        public static final int DisplaytextToDisplay=0x7f0a005b;
        public static final int DisplaytextViewNoMore=0x7f0a005e;
        public static final int DisplaytoggleButtonRemindMeLater=0x7f0a005d;
        public static final int ItemSourceOfApk=0x7f0a0091;
        public static final int ItemText=0x7f0a0090;
        public static final int MyAppsAbout=0x7f0a00b4;
        public static final int MyListItem=0x7f0a008d;
        public static final int app_logo=0x7f0a008f;
        public static final int buttonGoRate=0x7f0a00a9;
        public static final int buttonOK=0x7f0a005f;
        public static final int buttonURL=0x7f0a005c;
        public static final int displayMessageScrollView=0x7f0a005a;
        public static final int layoutTextViewOne=0x7f0a0058;
        public static final int myAppsList=0x7f0a008a;
        public static final int relativeDuBas=0x7f0a0059;
        public static final int tableLayout1=0x7f0a008e;
        public static final int textViewNoMore=0x7f0a008b;
        public static final int toggleButtonRemindMeLater=0x7f0a008c;
    }
    public static final class layout {
        public static final int displaymessage=0x7f030004;
        public static final int mylistmain=0x7f03000a;
        public static final int myotherapps=0x7f03000b;
        public static final int oneofmyapps=0x7f03000c;
        public static final int ratethisapp=0x7f030010;
    }
    public static final class menu {
        public static final int menu_principal=0x7f090001;
    }
    public static final class string {
        public static final int about=0x7f060012;
        public static final int alert=0x7f060014;
        public static final int app_name=0x7f060001;
        public static final int clickhere=0x7f060011;
        public static final int clictorate=0x7f06000f;
        public static final int explain_batterybench=0x7f060006;
        public static final int explain_callme=0x7f060004;
        public static final int explain_prompter=0x7f060005;
        public static final int hello=0x7f060000;
        public static final int install_pb=0x7f060003;
        public static final int myOtherAppsList=0x7f060002;
        public static final int myOtherAppsTitle=0x7f060007;
        public static final int no=0x7f06000a;
        public static final int nonethanks=0x7f06000c;
        public static final int notyet=0x7f06000d;
        public static final int ok=0x7f060010;
        public static final int pbPackageManager=0x7f060013;
        public static final int pleaseRateThisApp=0x7f06000b;
        public static final int rateThisApp=0x7f06000e;
        public static final int remind_me_later=0x7f060008;
        public static final int yes=0x7f060009;
    }
}
