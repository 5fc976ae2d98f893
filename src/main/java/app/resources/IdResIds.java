/*
 * Holds two fixed int ids, idIdA and idIdB, as compile-time constants.
 */
package app.resources;

public final class IdResIds {
  public static final int idIdA = 0x7f0b0022;
  public static final int idIdB = 0x7f0b0023;
}
