package cn.lorreno.babypic;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
