package BackupRules.android.res;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int data_extraction_rules = 0x7f110001;
    }
}
