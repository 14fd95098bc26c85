package eu.lorbedor.fitnessdroid;

// Application resource identifiers.
public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7F020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7F040006;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FitnessDroid = 0x7F0A000A;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7F0C0000;

        private xml() {
        }
    }
}
