/*
 * Exposes the app's cloud-to-device message permission name as one string constant.
 */
package de.selrelix.wespin;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "de.selrelix.jackpotes.permission.C2D_MESSAGE";
  }
}
