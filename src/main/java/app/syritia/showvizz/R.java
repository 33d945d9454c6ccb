package app.syritia.showvizz;

/**
 * 안드로이드 SDK ID 인식용 클래스.
 */
public final class R {
    
    private R() {}
    public static final class string {
        private string() {}
        public static int system_libs_prefix    = 0x7f0a000b;

        public static int fatal_error_msg = 0x7f0a0009;
        
        public static int use_local_qt_libs     = 0x7f0a000c;
        public static int bundle_local_qt_libs  = 0x7f0a0001;
    }
    
    public static final class array {
        private array() {}
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
    }
    
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }
    public static final class style {
        private style() {}

        public static int Theme_ShowVizz = 0x7f0b0005;
    }
    
    public static final class xml { 
        private xml() {} 
        
        public static int qtprovider_paths           = 0x7f0d0000;

        public static int usb_dmx_devices = 0x7f0d0001;
        
    }
}
