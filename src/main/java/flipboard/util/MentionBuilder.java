package flipboard.util;

import app.util.StringFormatter;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for building a mention string that lists the users being
 * mentioned.
 */

public class MentionBuilder {

    /**
     * Generate a mention string that mentions all users of an item. This
     * includes the author and all author of imported sections.
     */
    public static String buildMentionText(FeedItem item) {
        //Add Mentions (authors & sections authors);
        Set<String> mentionnedUsers = new HashSet<String>();

        //Skip the user's own twitter account
        Account twitterAccount = FlipboardManager.getInstance().getUser().findAccount("twitter");
        // The user's own Twitter name is seeded into the set so it is never mentioned.
        if (twitterAccount != null) {
            String currentUserName = twitterAccount.getUsername();
            mentionnedUsers.add(currentUserName);
        }

        StringBuilder mentionText = new StringBuilder();

        if (item.getAuthorUsername() != null) {
            String authorUsername = item.getAuthorUsername();
            // Set.add returns false for names already seen, so each user appears at most once,
            // with the author first.
            if (mentionnedUsers.add(authorUsername)) {
                mentionText.append(StringFormatter.format("@%s ", authorUsername));
            }
        }

        if (item.getSectionLinks() != null) {
            for (FeedSectionLink sectionLink : item.getSectionLinks()) {
                if (sectionLink.username != null) {
                    if (mentionnedUsers.add(sectionLink.username)) {
                        mentionText.append(StringFormatter.format("@%s ", sectionLink.username));
                    }
                }
            }
        }
        // Each mention ends in a space, e.g. "@a @b "; when there are no mentions the result is
        // empty.
        return mentionText.toString();
    }


}
