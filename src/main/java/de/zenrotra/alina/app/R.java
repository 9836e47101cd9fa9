package de.zenrotra.alina.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int ic_launcher_adaptive_foreground = 0x7f07005e;
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_launcher_round = 0x7f070061;
        public static int language_spinner_border = 0x7f070062;
        public static int profile_slider_progress = 0x7f070070;
        public static int profile_slider_thumb = 0x7f070071;
        public static int site_icon = 0x7f070072;
        public static int spinner_field_background = 0x7f070073;

        private drawable() {}
    }

    public static final class id {
        public static int answer0 = 0x7f08003d;
        public static int answerGroup = 0x7f08003e;
        public static int answerMinus1 = 0x7f08003f;
        public static int answerMinus2 = 0x7f080040;
        public static int answerPlus1 = 0x7f080041;
        public static int answerPlus2 = 0x7f080042;
        public static int chatComposerActions = 0x7f080049;
        public static int chatEmojiButton = 0x7f08004a;
        public static int chatMessageInput = 0x7f08004b;
        public static int chatSendButton = 0x7f08004c;
        public static int chatsComposerWrap = 0x7f08004d;
        public static int chatsContainer = 0x7f08004e;
        public static int chatsDirectoryContainer = 0x7f08004f;
        public static int chatsDirectoryScroll = 0x7f080050;
        public static int chatsHeaderContainer = 0x7f080051;
        public static int chatsMessagesScroll = 0x7f080052;
        public static int chatsStatus = 0x7f080053;
        public static int chatsTitle = 0x7f080054;
        public static int chatsWrap = 0x7f080055;
        public static int completionBackButton = 0x7f08005a;
        public static int completionText = 0x7f08005b;
        public static int completionTitle = 0x7f08005c;
        public static int completionWrap = 0x7f08005d;
        public static int dashboardContainer = 0x7f080062;
        public static int dashboardStatus = 0x7f080063;
        public static int dashboardTitle = 0x7f080064;
        public static int dashboardWrap = 0x7f080065;
        public static int emailInput = 0x7f08006c;
        public static int languageButton = 0x7f08007c;
        public static int loginButton = 0x7f080081;
        public static int mainScrollView = 0x7f080082;
        public static int matchingContainer = 0x7f080083;
        public static int matchingStatus = 0x7f080084;
        public static int matchingTitle = 0x7f080085;
        public static int matchingWrap = 0x7f080086;
        public static int menuButton = 0x7f080087;
        public static int nextButton = 0x7f08008c;
        public static int passwordInput = 0x7f080095;
        public static int photosContainer = 0x7f080096;
        public static int photosSelfieButton = 0x7f080097;
        public static int photosStatus = 0x7f080098;
        public static int photosTitle = 0x7f080099;
        public static int photosUploadButton = 0x7f08009a;
        public static int photosWrap = 0x7f08009b;
        public static int placeholderText = 0x7f08009c;
        public static int placeholderTitle = 0x7f08009d;
        public static int placeholderWrap = 0x7f08009e;
        public static int planContainer = 0x7f08009f;
        public static int planStatus = 0x7f0800a0;
        public static int planTitle = 0x7f0800a1;
        public static int planWrap = 0x7f0800a2;
        public static int previousButton = 0x7f0800a3;
        public static int profileFormContainer = 0x7f0800a4;
        public static int profileFormSaveButton = 0x7f0800a5;
        public static int profileFormStatus = 0x7f0800a6;
        public static int profileFormTitle = 0x7f0800a7;
        public static int profileFormWrap = 0x7f0800a8;
        public static int questionCounterText = 0x7f0800ab;
        public static int questionGrid = 0x7f0800ac;
        public static int questionText = 0x7f0800ad;
        public static int questionnaireWrap = 0x7f0800ae;
        public static int registerBackButton = 0x7f0800b0;
        public static int registerButton = 0x7f0800b1;
        public static int registerEmailInput = 0x7f0800b2;
        public static int registerSendButton = 0x7f0800b3;
        public static int registerStatus = 0x7f0800b4;
        public static int registerText = 0x7f0800b5;
        public static int registerTitle = 0x7f0800b6;
        public static int registerWrap = 0x7f0800b7;
        public static int settingsContainer = 0x7f0800ca;
        public static int statusText = 0x7f0800d5;
        public static int subtitleText = 0x7f0800d8;
        public static int summaryActionButton = 0x7f0800d9;
        public static int summaryContainer = 0x7f0800da;
        public static int summaryTitle = 0x7f0800db;
        public static int summaryWrap = 0x7f0800dc;
        public static int testButton = 0x7f0800eb;
        public static int titleText = 0x7f0800f3;
        public static int togglePasswordButton = 0x7f0800f5;
        public static int updateHintText = 0x7f0800fb;
        public static int versionText = 0x7f0800fd;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int app_subtitle = 0x7f0d001d;
        public static int app_version = 0x7f0d001e;
        public static int email_label = 0x7f0d0026;
        public static int find_matches_button = 0x7f0d0027;
        public static int login_button = 0x7f0d0028;
        public static int menu_button = 0x7f0d0029;
        public static int minimal_message = 0x7f0d002a;
        public static int my_matches_title = 0x7f0d002b;
        public static int next_button = 0x7f0d002c;
        public static int password_label = 0x7f0d002d;
        public static int password_toggle_hide = 0x7f0d002e;
        public static int password_toggle_show = 0x7f0d002f;
        public static int photos_selfie_button = 0x7f0d0030;
        public static int previous_button = 0x7f0d0031;
        public static int profile_save_button = 0x7f0d0032;
        public static int register_back_button = 0x7f0d0033;
        public static int register_button = 0x7f0d0034;
        public static int register_intro = 0x7f0d0035;
        public static int register_send_button = 0x7f0d0036;
        public static int register_title = 0x7f0d0037;
        public static int testapp_button = 0x7f0d003a;
        public static int testapp_message = 0x7f0d003b;

        private string() {}
    }

    public static final class style {
        public static int Theme_PVKundenApp = 0x7f0e010a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
