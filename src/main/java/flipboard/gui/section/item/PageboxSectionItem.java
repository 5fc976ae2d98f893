/*
 * Section items that can also be handed a pagebox group to show.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxSectionItem extends SectionItem {
    void setPagebox(SidebarGroup pagebox);
}
