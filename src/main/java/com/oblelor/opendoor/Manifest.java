/*
 * Holds one constant: the app-specific permission string named JPUSH_MESSAGE.
 */
package com.oblelor.opendoor;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.oblelor.opendoor.permission.JPUSH_MESSAGE";
  }
}
