/*
 * Defines a fixed catalog of page layouts, each made of areas given as four fractions of the page,
 * some with separate landscape areas. The object's init block builds every template once, in an
 * order where each list refers only to templates already assigned. templatesFittingSize filters
 * just the main templates list by size bounds. getAllTemplates also returns two special layouts
 * that are not in that list, so size filtering never offers them.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

object SectionPageTemplates {
    @JvmField
    val backupTemplate: SectionPageTemplate
    /**
     * Private but still listed in templates by reference, so getPillarsTemplate returns the same
     * instance that templatesFittingSize can return.
     */
    private val pillarsTemplate: SectionPageTemplate
    @JvmField
    val templates: List<SectionPageTemplate>
    @JvmField
    val homeFeedCoverTemplate: SectionPageTemplate
    @JvmField
    val nytMostEmailedTemplate: SectionPageTemplate
    /**
     * The main templates plus homeFeedCoverTemplate and nytMostEmailedTemplate: 17 + 2 = 19
     * entries.
     */
    private val allTemplates: List<SectionPageTemplate>
    @JvmField
    val doubleTeamTemplate: SectionPageTemplate
    @JvmField
    val partyOf3Template: SectionPageTemplate

    init {
        // One area spanning the whole page (0 to 1 on both axes), flagged as a fallback with a
        // hero item.
        backupTemplate = SectionPageTemplate("Backup", "Backup 1up layout", listOf("1up"), areas = listOf(Area(0.0f, 0.0f, 1.0f, 1.0f, alignmentForce = true, alignmentDefault = true)), canBeUsedAsFallback = true, hasHeroItem = true)
        doubleTeamTemplate = SectionPageTemplate("Double Team", "2up layout", listOf("2up, halves"), areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.5f), Area(0.0f, 0.5f, 1.0f, 0.5f)), canBeUsedAsFallback = true)
        // 0.33333334f and 0.6666667f are the nearest floats to 1/3 and 2/3, so three stacked areas
        // start at 0, 1/3 and 2/3. The landscape list keeps the same geometry and only adds
        // applyBoundsToFullPage.
        partyOf3Template = SectionPageTemplate("Party of 3", "3up even split", listOf("3up, halves"), areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.33333334f), Area(0.0f, 0.33333334f, 1.0f, 0.33333334f), Area(0.0f, 0.6666667f, 1.0f, 0.33333334f)), landscapeAreas = listOf(Area(0.0f, 0.0f, 1.0f, 0.33333334f, applyBoundsToFullPage = true), Area(0.0f, 0.33333334f, 1.0f, 0.33333334f, applyBoundsToFullPage = true), Area(0.0f, 0.6666667f, 1.0f, 0.33333334f, applyBoundsToFullPage = true)), canBeUsedAsFallback = true)
        // Portrait is a 2x2 grid of halves. Landscape becomes four columns, each 0.25 wide,
        // starting at 0, 0.25, 0.5 and 0.75.
        pillarsTemplate = SectionPageTemplate("Pillars", "4up layout, all portrait", listOf("4up"), 550, minPortraitRatio = 0.25f, areas = listOf(Area(0.0f, 0.0f, 0.5f, 0.5f), Area(0.5f, 0.0f, 0.5f, 0.5f), Area(0.0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f)), landscapeAreas = listOf(Area(0.0f, 0.0f, 0.25f, 1.0f, applyBoundsToFullPage = true), Area(0.25f, 0.0f, 0.25f, 1.0f, applyBoundsToFullPage = true), Area(0.5f, 0.0f, 0.25f, 1.0f, applyBoundsToFullPage = true), Area(0.75f, 0.0f, 0.25f, 1.0f, applyBoundsToFullPage = true)))
        // This list reuses backupTemplate, doubleTeamTemplate, partyOf3Template and
        // pillarsTemplate, so those assignments must come before this one. Its order is the order
        // templatesFittingSize returns matches in.
        templates = listOf(backupTemplate, doubleTeamTemplate, partyOf3Template, SectionPageTemplate("Winning", "2up layout", listOf("2up"), areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.55f), Area(0.0f, 0.55f, 1.0f, 0.45f))), SectionPageTemplate("Uneven team", "2up layout", listOf("2up"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.65f, alignmentForce = true), Area(0.0f, 0.65f, 1.0f, 0.35f))), SectionPageTemplate("Narrow team", "2up layout for portrait items", listOf("narrow"), 550, minPortraitRatio = 0.25f, areas = listOf(Area(0.0f, 0.0f, 0.5f, 1.0f), Area(0.5f, 0.0f, 0.5f, 1.0f))), SectionPageTemplate("Head", "3up with main item", listOf("3up, halves"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.5f, alignmentForce = true), Area(0.0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f)), canBeUsedAsFallback = true, hasHeroItem = true), SectionPageTemplate("Power picture", "3up", listOf("hugeLeft"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.7f, alignmentForce = true), Area(0.0f, 0.7f, 0.5f, 0.3f), Area(0.5f, 0.7f, 0.5f, 0.3f)), canBeUsedAsFallback = true, hasHeroItem = true), SectionPageTemplate("Power picture, right", "3up", listOf("3up"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.6f, alignmentForce = true), Area(0.0f, 0.6f, 0.6f, 0.4f), Area(0.6f, 0.6f, 0.4f, 0.4f)), canBeUsedAsFallback = true, hasHeroItem = true), SectionPageTemplate("Trio", "3up, one bigger two smaller", listOf("3up, thirds"), 320, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.5f), Area(0.0f, 0.5f, 1.0f, 0.25f), Area(0.0f, 0.75f, 1.0f, 0.25f)), landscapeAreas = listOf(Area(0.0f, 0.0f, 0.4f, 1.0f, applyBoundsToFullPage = true), Area(0.4f, 0.0f, 0.6f, 0.5f, applyBoundsToFullPage = true), Area(0.4f, 0.5f, 0.6f, 0.5f, applyBoundsToFullPage = true)), canBeUsedAsFallback = true), SectionPageTemplate("Trio alt", "3up, 1 landscape 2 portrait split in portrait", listOf("3up"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.4f, alignmentForce = true), Area(0.0f, 0.4f, 0.5f, 0.6f), Area(0.5f, 0.4f, 0.5f, 0.6f)), landscapeAreas = listOf(Area(0.0f, 0.0f, 0.33333334f, 1.0f, applyBoundsToFullPage = true), Area(0.33333334f, 0.0f, 0.33333334f, 1.0f, applyBoundsToFullPage = true), Area(0.6666667f, 0.0f, 0.33333334f, 1.0f, applyBoundsToFullPage = true))), SectionPageTemplate("Tempo", "4up layout, 2 square", listOf("4up"), 550, areas = listOf(Area(0.0f, 0.0f, 0.5f, 0.6666667f), Area(0.5f, 0.0f, 0.5f, 0.6f), Area(0.0f, 0.6666667f, 0.5f, 0.33333334f), Area(0.5f, 0.6f, 0.5f, 0.4f)), landscapeAreas = listOf(Area(0.0f, 0.0f, 0.33333334f, 1.0f, applyBoundsToFullPage = true), Area(0.33333334f, 0.0f, 0.33333334f, 1.0f, applyBoundsToFullPage = true), Area(0.6666667f, 0.0f, 0.33333334f, 0.5f, applyBoundsToFullPage = true), Area(0.6666667f, 0.5f, 0.33333334f, 0.5f, applyBoundsToFullPage = true))), pillarsTemplate, SectionPageTemplate("ZigZag", "4up layout", listOf("4up"), 550, areas = listOf(Area(0.0f, 0.0f, 0.6f, 0.5f), Area(0.6f, 0.0f, 0.4f, 0.5f), Area(0.0f, 0.5f, 0.4f, 0.5f), Area(0.4f, 0.5f, 0.6f, 0.5f))), SectionPageTemplate("Tweetie", "status item layout", listOf("status"), 550, areas = listOf(Area(0.5f, 0.0f, 0.5f, 0.7f), Area(0.0f, 0.0f, 0.5f, 0.35f), Area(0.0f, 0.35f, 0.5f, 0.35f), Area(0.0f, 0.7f, 1.0f, 0.3f)), landscapeAreas = listOf(Area(0.65f, 0.0f, 0.35f, 1.0f, applyBoundsToFullPage = true), Area(0.0f, 0.0f, 0.65f, 0.33333334f, applyBoundsToFullPage = true), Area(0.0f, 0.33333334f, 0.65f, 0.33333334f, applyBoundsToFullPage = true), Area(0.0f, 0.6666667f, 0.65f, 0.33333334f, applyBoundsToFullPage = true)), canBeUsedAsFallback = true, forStatusItems = true), SectionPageTemplate("Adagio", "5up layout, 4 square", listOf("5up"), 550, areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.33333334f), Area(0.0f, 0.33333334f, 0.5f, 0.33333334f), Area(0.5f, 0.33333334f, 0.5f, 0.33333334f), Area(0.0f, 0.6666667f, 0.5f, 0.33333334f), Area(0.5f, 0.6666667f, 0.5f, 0.33333334f))), SectionPageTemplate("Sixes", "6up layout, all square", listOf("6up"), 550, areas = listOf(Area(0.0f, 0.0f, 0.5f, 0.33333334f), Area(0.5f, 0.0f, 0.5f, 0.33333334f), Area(0.0f, 0.33333334f, 0.5f, 0.33333334f), Area(0.5f, 0.33333334f, 0.5f, 0.33333334f), Area(0.0f, 0.6666667f, 0.5f, 0.33333334f), Area(0.5f, 0.6666667f, 0.5f, 0.33333334f))))
        // Kept out of templates, so it can only be reached through this field or getAllTemplates.
        homeFeedCoverTemplate = SectionPageTemplate("Home Feed Cover Side By Side", "1 huge item with two side-by-side items", listOf("3up"), areas = listOf(Area(0.0f, 0.0f, 1.0f, 0.6f), Area(0.0f, 0.6f, 0.5f, 0.4f), Area(0.5f, 0.6f, 0.5f, 0.4f)))
        // Ten areas in two columns of five rows, each 0.2 high. The first five fill the left
        // column top to bottom, and the next five fill the right column.
        nytMostEmailedTemplate = SectionPageTemplate("NYTMostEmailed", "10 up 2x5 partitioned equally", listOf("10up"), 550, areas = listOf(Area(0.0f, 0.0f, 0.5f, 0.2f), Area(0.0f, 0.2f, 0.5f, 0.2f), Area(0.0f, 0.4f, 0.5f, 0.2f), Area(0.0f, 0.6f, 0.5f, 0.2f), Area(0.0f, 0.8f, 0.5f, 0.2f), Area(0.5f, 0.0f, 0.5f, 0.2f), Area(0.5f, 0.2f, 0.5f, 0.2f), Area(0.5f, 0.4f, 0.5f, 0.2f), Area(0.5f, 0.6f, 0.5f, 0.2f), Area(0.5f, 0.8f, 0.5f, 0.2f)))
        // List plus builds a new list, and it must run after all three operands are assigned.
        allTemplates = templates + homeFeedCoverTemplate + nytMostEmailedTemplate
    }

    @JvmStatic
    fun templatesFittingSize(width: Int, height: Int): List<SectionPageTemplate> {
        // A fresh list on each call, so callers may change it. This local hides the field, which
        // is why the loop names SectionPageTemplates.templates.
        val templates = ArrayList<SectionPageTemplate>()
        for (template in SectionPageTemplates.templates) {
            // All four comparisons are strict, so a width or height exactly equal to a template's
            // min or max bound excludes that template. If no template passes, the result is an
            // empty list.
            if (width > template.minWidthDp
                    && width < template.maxWidthDp
                    && height > template.minHeightDp
                    && height < template.maxHeightDp) {
                templates.add(template)
            }
        }
        return templates
    }

    /**
     * Returns the shared list built in init, not a copy.
     */
    fun getAllTemplates(): List<SectionPageTemplate> {
        return allTemplates
    }

    fun getPillarsTemplate(): SectionPageTemplate {
        return pillarsTemplate
    }
}
