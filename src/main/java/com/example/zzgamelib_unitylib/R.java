package com.example.zzgamelib_unitylib;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
