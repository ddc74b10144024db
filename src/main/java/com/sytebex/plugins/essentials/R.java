package com.sytebex.plugins.essentials;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_note = 0x7f070078;

        private drawable() {
        }
    }
}
