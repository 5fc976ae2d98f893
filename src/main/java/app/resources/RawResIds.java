/*
 * Holds one fixed int id, rawId, copied at compile time into every class that reads it.
 */
package app.resources;

public final class RawResIds {
  public static final int rawId = 0x7f0f0000;
}
