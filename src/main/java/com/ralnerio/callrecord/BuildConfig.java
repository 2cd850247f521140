package com.ralnerio.callrecord;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
