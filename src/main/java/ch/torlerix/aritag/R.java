package ch.torlerix.aritag;

public final class R {
    public static final class attr {
        public static final int exampleColor = 0x7f010002;
        public static final int exampleDimension = 0x7f010001;
        public static final int exampleString = 0x7f010000;
        public static final int metaButtonBarButtonStyle = 0x7f010005;
        public static final int metaButtonBarStyle = 0x7f010004;
        public static final int exampleDrawable = 0x7f010003;
    }
    public static final class color {
        public static final int black_overlay = 0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    public static final class drawable {
        public static final int aritag = 0x7f020000;
        public static final int bell_off = 0x7f020001;
        public static final int bell_on = 0x7f020002;
        public static final int geo_position = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int speaker = 0x7f020005;
        public static final int speaker1 = 0x7f020006;
        public static final int speaker2 = 0x7f020007;
        public static final int speaker3 = 0x7f020008;
        public static final int speaker4 = 0x7f020009;
        public static final int speaker_animation = 0x7f02000a;
    }
    public static final class id {
        public static final int RssiBar = 0x7f0a0007;
        public static final int add = 0x7f0a0020;
        public static final int alertLoss = 0x7f0a0009;
        public static final int battery = 0x7f0a0019;
        public static final int batteryLevel = 0x7f0a0001;
        public static final int container = 0x7f0a0015;
        public static final int deleteTag = 0x7f0a001e;
        public static final int description = 0x7f0a0003;
        public static final int device_name = 0x7f0a0016;
        public static final int edit_name = 0x7f0a001a;
        public static final int firmwareUpdate = 0x7f0a001f;
        public static final int imageView = 0x7f0a0017;
        public static final int immediateAlert = 0x7f0a0004;
        public static final int lbl_your_name = 0x7f0a001b;
        public static final int locationButton = 0x7f0a000a;
        public static final int locationTime = 0x7f0a000b;
        public static final int lossLevel = 0x7f0a0008;
        public static final int pictureButton = 0x7f0a0000;
        public static final int progressBar = 0x7f0a0013;
        public static final int renameTag = 0x7f0a001d;
        public static final int rssiBar = 0x7f0a0018;
        public static final int startButton = 0x7f0a0012;
        public static final int textProgress = 0x7f0a0014;
        public static final int textView2 = 0x7f0a000e;
        public static final int textView4 = 0x7f0a0010;
        public static final int textView6 = 0x7f0a0006;
        public static final int textView7 = 0x7f0a0005;
        public static final int toggleButton = 0x7f0a0002;
        public static final int tvAriTagId = 0x7f0a000d;
        public static final int tvariTagVersion = 0x7f0a000c;
        public static final int txtInstalledVersion = 0x7f0a0011;
        public static final int txtLatestVersion = 0x7f0a000f;
        public static final int txt_description = 0x7f0a001c;
    }
    public static final class layout {
        public static final int activity_detail_grid = 0x7f030000;
        public static final int activity_firmware_update = 0x7f030001;
        public static final int activity_main = 0x7f030002;
        public static final int activity_scan = 0x7f030003;
        public static final int aritaglistlayout = 0x7f030004;
        public static final int fragment_name = 0x7f030005;
    }
    public static final class menu {
        public static final int detail = 0x7f090000;
        public static final int main = 0x7f090001;
    }
    public static final class raw {
        public static final int aritag = 0x7f040000;
        public static final int aritag_alarm = 0x7f040001;
    }
    public static final class string {
        public static final int action_settings = 0x7f070000;
        public static final int app_name = 0x7f070001;
        public static final int ble_not_supported = 0x7f070002;
        public static final int connected = 0x7f070003;
        public static final int disconnected = 0x7f070004;
        public static final int dummy_button = 0x7f070005;
        public static final int dummy_content = 0x7f070006;
        public static final int error_bluetooth_not_supported = 0x7f070007;
        public static final int hello_blank_fragment = 0x7f070008;
        public static final int hello_world = 0x7f070009;
        public static final int label_data = 0x7f07000a;
        public static final int label_device_address = 0x7f07000b;
        public static final int label_state = 0x7f07000c;
        public static final int no_data = 0x7f07000d;
        public static final int title_activity_detail = 0x7f07000e;
        public static final int title_activity_firmware_update = 0x7f07000f;
        public static final int title_activity_scan = 0x7f070010;
        public static final int title_devices = 0x7f070011;
        public static final int unknown_device = 0x7f070012;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int ButtonBar = 0x7f080001;
        public static final int ButtonBarButton = 0x7f080002;
        public static final int FullscreenActionBarStyle = 0x7f080006;
        public static final int FullscreenTheme = 0x7f080003;
        public static final int RSSIBar = 0x7f080004;
        public static final int RSSIBar2 = 0x7f080005;
    }
    public static final class styleable {
        public static final int[] Battery = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int Battery_exampleColor = 2;
        public static final int Battery_exampleDimension = 1;
        public static final int Battery_exampleDrawable = 3;
        public static final int Battery_exampleString = 0;
        public static final int[] ButtonBarContainerTheme = {
            0x7f010004, 0x7f010005
        };
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
    };
}
