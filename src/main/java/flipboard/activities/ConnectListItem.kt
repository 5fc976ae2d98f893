/*
 * Declares a list entry that passes its name to IdNamePair with the fixed id 2.
 */
package flipboard.activities

class ConnectListItem(name: String?) : IdNamePair(2, name)
