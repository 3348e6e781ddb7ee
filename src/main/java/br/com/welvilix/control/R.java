package br.com.welvilix.control;

public final class R {
    private R() {}

    public static final class drawable {
        public static int welvilix_icon = 0x7f070078;
        private drawable() {}
    }

    public static final class string {
        public static int copilot_description = 0x7f0c002e;
        private string() {}
    }
}
