/*
 * Marker interface with no members, implemented by CarouselCoverItem.
 */
package app.feed.packages

interface CarouselMarker
