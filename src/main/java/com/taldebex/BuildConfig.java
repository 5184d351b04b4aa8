package com.taldebex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.taldebex";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  // The online backend; a run points these at another server with a system property or an
  // environment variable of the same name (e.g. -DSUPABASE_URL=http://127.0.0.1:54321).
  public static final String SUPABASE_URL = setting("SUPABASE_URL", "https://backend-project.example");
  public static final String SUPABASE_KEY = setting("SUPABASE_KEY", "SUPABASE_PUBLISHABLE_KEY_PLACEHOLDER");

  private static String setting(String name, String placeholder) {
    String value = System.getProperty(name);
    if (value == null) value = System.getenv(name);
    return value != null ? value : placeholder;
  }
}
