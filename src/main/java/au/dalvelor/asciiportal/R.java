package au.dalvelor.asciiportal;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f050000;
        public static final int bluet=0x7f050001;
        public static final int white=0x7f050004;
        public static final int yellow=0x7f050002;
        public static final int yellowt=0x7f050003;
    }
    public static final class drawable {
        public static final int button_blue=0x7f020000;
        public static final int button_yellow=0x7f020001;
        public static final int font_default=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int blue=0x7f070002;
        public static final int gamepad=0x7f070001;
        public static final int main=0x7f070000;
        public static final int yellow=0x7f070003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int music_ascii=0x7f040000;
        public static final int music_menu=0x7f040001;
        public static final int sound_collapseportals=0x7f040002;
        public static final int sound_crush=0x7f040003;
        public static final int sound_dispenser=0x7f040004;
        public static final int sound_doorclose=0x7f040005;
        public static final int sound_dooropen=0x7f040006;
        public static final int sound_glad1=0x7f040007;
        public static final int sound_glad2=0x7f040008;
        public static final int sound_glad3=0x7f040009;
        public static final int sound_gunshot=0x7f04000a;
        public static final int sound_keyhit=0x7f04000b;
        public static final int sound_menuselect=0x7f04000c;
        public static final int sound_portalmiss=0x7f04000d;
        public static final int sound_portalshot=0x7f04000e;
        public static final int sound_portalthrough=0x7f04000f;
        public static final int sound_sizzle=0x7f040010;
        public static final int sound_switchhit=0x7f040011;
        public static final int sound_win=0x7f040012;
    }
    public static final class string {
        public static final int app_desc=0x7f060001;
        public static final int app_name=0x7f060000;
    }
}
