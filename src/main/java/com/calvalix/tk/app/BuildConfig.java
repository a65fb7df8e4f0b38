package com.calvalix.tk.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.calvalix.tk.app";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT_ID = "59aef32";
  public static final String BUILD_TIME = "2026-05-15 12:05";

  /** 构建口味。 */
  public static final String FLAVOR = "iinti";

  /** 服务端基础 URL。 */
  public static final String SERVER_BASE_URL = "http://203.0.113.10";

  /** TCP 连接地址与端口。 */
  public static final String TCP_HOST = "203.0.113.10";
  public static final int TCP_PORT = 5100;

  /** 是否向用户暴露"高级设置"入口。 */
  public static final boolean SHOW_ADVANCED_SETTINGS = false;
}
