package com.taldebex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.taldebex";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  public static final String SUPABASE_URL = "https://backend-project.example";
  public static final String SUPABASE_KEY = "SUPABASE_PUBLISHABLE_KEY_PLACEHOLDER";
}
