package io.github.daldelin.composemediaplayer;

public final class R {

    private R() {}

    public static final class layout {
        public static int exo_player_control_view_empty = 2131296262;
        public static int player_view_surface = 2131296276;
        public static int player_view_texture = 2131296277;

        private layout() {}
    }
}
