package flipboard.service

/** The picture behind a section's header: the largest of its image, or else its image URL. */
val Section.backgroundImageUrl: String?
    get() = tocSection.image?.largestAvailableUrl ?: imageUrl
