package com.solnovex.ssqyl;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
