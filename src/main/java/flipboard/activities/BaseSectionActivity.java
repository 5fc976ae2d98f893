/*
 * Resolves the section and the current feed item named by the launching intent, so subclasses can
 * read section, currentItem and currentItemId once super.onCreate returns. Leaving the window
 * marks that section as read.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.ActivityTypes;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Base super class for activities that are wired with sections and thus
 * needs some minor configuration after basic initialisation was done
 */
public abstract class BaseSectionActivity extends FlipboardActivity {

    protected String currentItemId;
    protected FeedItem currentItem;
    public Section section;

    @Override
    public Section getCurrentSection() {
        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent handling is skipped when the superclass has already finished the activity, which
        // leaves section and the item fields null.
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();

        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            section = FlipboardManager.getInstance().getUser().findSection(sid);
        }

        String itemId = intent.getStringExtra("extra_current_item");
        // The item is looked up inside the section, so an item id without a resolvable section is
        // ignored and currentItemId stays null.
        if (itemId != null && section != null) {
            currentItemId = itemId;
            currentItem = ActivityTypes.resolveItem(section.findItemByIdOrOriginal(itemId));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().markItemRead(section, null);
    }

}
