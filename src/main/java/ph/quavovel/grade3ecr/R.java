package ph.quavovel.grade3ecr;

public final class R {
    private R() {}
    public static final class drawable { public static int app_logo = 0x7f040000; private drawable(){} }
    public static final class string { public static int app_name = 0x7f080000; private string(){} }
}
