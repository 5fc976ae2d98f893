/*
 * FlaggedData whose flag is always true; it takes no arguments.
 */
package flipboard.service

class TrueFlaggedData : FlaggedData(true)
