/*
 * Decides once, at class load, whether the JVM is 64-bit, and reports it through is64, is32 and
 * userString.
 */
package com.fh.crococryptmirror;

public class PlatformBits {
  private static boolean is64 = false;

  static {
    INIT();
  }
  private static final void INIT() {
    try {
      // Sources are tried in order: sun.arch.data.model, java.vm.name, os.arch; if none gives a
      // clear answer is64 stays false, so 32-bit is the default.
      String tmp = System.getProperty("sun.arch.data.model");
      if (tmp != null && tmp.length() > 0) {
        if ("64".equals(tmp)) {
          is64 = true;
          return;
        } else if ("32".equals(tmp)) {
          is64 = false;
          return;
        }
      }
      tmp = System.getProperty("java.vm.name");
      if (tmp != null && tmp.length() > 0) {
        if (check64(tmp)) {
          is64 = true;
          return;
        } else if (check32(tmp)) {
          is64 = false;
          return;
        }
      }
      tmp = System.getProperty("os.arch");
      if (tmp != null && tmp.length() > 0) {
        if (check64(tmp)) {
          is64 = true;
          return;
        } else if (check32(tmp)) {
          is64 = false;
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final boolean check64(String tmp) {
    // For example, "amd64" and "x86_64" count as 64-bit, while "x86" fails here and passes
    // check32.
    if (!tmp.contains("64")) return false;
    if (tmp.contains("32") || tmp.contains("86")) {
      if (tmp.contains("86_64") || tmp.contains("86-64")) return true;
      return false;
    }
    return true;
  }

  private static final boolean check32(String tmp) {
    // A string needs "32" or "86" and no "64", so "i386" counts as 32-bit.
    if (!tmp.contains("32") && !tmp.contains("86")) return false;
    if (tmp.contains("64")) return false;
    return true;
  }

  public static final boolean is64() {
    return is64;
  }

  public static final boolean is32() {
    return !is64;
  }

  public static final String userString() {
    if ( is64 ) return "64b";
    else return "32b";
  }

}
