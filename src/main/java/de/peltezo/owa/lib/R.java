package de.peltezo.owa.lib;

public final class R {
    public static final class anim {
    }
    public static final class attr {
        public static final int icon = 0x7f010007;
        public static final int theme = 0x7f01005e;
    }
    public static final class bool {
    }
    public static final class color {
    }
    public static final class dimen {
    }
    public static final class drawable {
        public static final int btn_donotparticipate = 0x7f020002;
        public static final int btn_donotparticipate_pressed = 0x7f020003;
        public static final int btn_participate = 0x7f020004;
        public static final int btn_participate_pressed = 0x7f020005;
        public static final int button_donotparticipate_selector = 0x7f020006;
        public static final int button_participate_selector = 0x7f020007;
        public static final int logo = 0x7f020076;
        public static final int round_dialog = 0x7f020086;
    }
    public static final class id {
        public static final int agofLogo = 0x7f0b00c9;
        public static final int buttonContainerLayout = 0x7f0b00cd;
        public static final int doNotParticipateButton = 0x7f0b00ce;
        public static final int image = 0x7f0b005d;
        public static final int invitationText = 0x7f0b00cc;
        public static final int invitationTitle = 0x7f0b00cb;
        public static final int none = 0x7f0b0009;
        public static final int normal = 0x7f0b000a;
        public static final int participateButton = 0x7f0b00cf;
        public static final int scrollingContent = 0x7f0b00ca;
        public static final int title = 0x7f0b0057;
        public static final int wrap_content = 0x7f0b002a;
    }
    public static final class integer {
    }
    public static final class layout {
        public static final int invitation_dialog = 0x7f030032;
    }
    public static final class string {
        public static final int no_connection = 0x7f050022;
        public static final int slow_connection = 0x7f050023;
    }
    public static final class style {
        public static final int invitationDialogTheme = 0x7f070010;
    }
    public static final class styleable {
    }
}
