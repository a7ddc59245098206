package aifm.mianfei.haohao;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
