package flipboard.service

/**
 * Gets [section]'s items ready to show: the cached ones are read now and, when there are none,
 * the section is fetched.
 */
internal fun FeedSectionUpdater.loadSection(section: Section, wasAutoRefresh: Boolean) {
    if (section.getItemsOrLoad().isEmpty()) {
        refreshSection(section, wasAutoRefresh)
    }
}
