/*
 * Defines the three choice labels that the dialog test screen offers as list items.
 */
@file:JvmName("ChoiceOptions")

package flipboard.preference

val options = arrayOf("one", "two", "three")
