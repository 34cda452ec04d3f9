package JalteLio.android.res;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_small_unity_mobile_default = 0x7f070085;
    }
}
