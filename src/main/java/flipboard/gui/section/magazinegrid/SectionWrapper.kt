/*
 * Holds one TocSection as a list entry for TocSectionView's adapter.
 */
package flipboard.gui.section.magazinegrid

import flipboard.model.TocSection

class SectionWrapper(val tocSection: TocSection)
