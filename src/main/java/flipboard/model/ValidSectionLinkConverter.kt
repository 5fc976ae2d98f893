/*
 * Three builders for ValidSectionLink. The FeedSectionLink and FeedItem versions return null when
 * remoteid is null, while the Section version always builds one. Images go through toValidImage,
 * so an image without sized URLs becomes null.
 */
package flipboard.model

import flipboard.service.Section

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        type = type ?: ValidSectionLink.TYPE_UNKNOWN,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        service = service,
        isPrivate = _private,
        referringText = referringText,
        referringTextLoc = referringTextLoc
    )
}

/**
 * type is left at its "unknown" default, the referring fields stay null, and description and image
 * come from sectionTocRef.
 */
fun Section.toValidSectionLink(): ValidSectionLink {
    return ValidSectionLink(
        remoteId = remoteId,
        feedType = feedType,
        title = displayTitle,
        description = sectionTocRef.description,
        image = sectionTocRef.image?.toValidImage(),
        service = serviceOrDefault,
        isPrivate = isPrivate
    )
}

/**
 * Same mapping as the FeedSectionLink version, except that referringText and referringTextLoc are
 * left null.
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        type = type ?: ValidSectionLink.TYPE_UNKNOWN,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        service = service,
        isPrivate = _private
    )
}
