/*
 * Holds two fixed int ids, boolIdA and boolIdB, as compile-time constants.
 */
package app.resources;

public final class BoolResIds {
  public static final int boolIdA = 0x7f050008;
  public static final int boolIdB = 0x7f050009;
}
