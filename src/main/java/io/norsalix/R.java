package io.norsalix;

public final class R {

    public static final class drawable {
        public static final int progress;
        public static final int norsalix_label = 2130838005;

        static {
            progress = 2130837996;
        }
    }

    public static final class xml {
        public static final int provider_paths = 2131165188;
    }
}
