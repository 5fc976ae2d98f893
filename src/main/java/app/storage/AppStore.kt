/*
 * An interface that adds no members of its own to AdSessionListener.
 */
package app.storage

interface AppStore : AdSessionListener
