/*
 * Builds the localized strings for social actions on feed items. buildCountsText gathers like,
 * comment, share and generic counts from an item and its cross-posts, keyed by a "singular/plural"
 * format pair chosen from each service's ConfigService. It sums counts that share a key and joins
 * them into one line. The other public methods pick like or share labels, prompts or error text by
 * the service's action type, falling back to the plain like or share wording.
 */
package flipboard.gui;

import android.content.Context;

import app.AppResources.StringRes;
import app.util.StringFormatter;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShareTextFormatter {
    /**
     * Only positive counts are added; a count whose format comes back null (likes hidden, or share
     * or generic words missing from config) is dropped by putCount.
     */
    private static void addCounts(Context context, HashMap<String, Integer> endCounts, String service, CommentaryResult.Item commentary) {
        ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
        if (commentary.likeCount > 0) {
            putCount(endCounts, likeFormat(context, configService), commentary.likeCount);
        }
        if (commentary.commentCount > 0) {
            putCount(endCounts, commentFormat(context, configService), commentary.commentCount);
        }
        if (commentary.shareCount > 0) {
            putCount(endCounts, shareFormat(context, configService), commentary.shareCount);
        }
        if (commentary.genericCount > 0) {
            putCount(endCounts, genericFormat(context, configService), commentary.genericCount);
        }
    }

    private static void putCount(HashMap<String, Integer> endCounts, String key, int count) {
        if (key == null || count <= 0) {
            return;
        }

        // Equal keys merge, so the same kind of count from several services is summed: 2 likes on
        // the item and 3 on a cross-post with the same like format give one entry of 5.
        Integer existing = endCounts.get(key);
        if (existing != null) {
            count += existing;
        }

        endCounts.put(key, count);
    }

    public static String buildCountsText(Context context, FeedItem item) {
        // Insertion order is kept, so kinds are listed in order of first appearance, starting with
        // the main item's likes, comments, shares and generic counts.
        LinkedHashMap<String, Integer> endCounts = new LinkedHashMap<String, Integer>();
        addCounts(context, endCounts, item.getService(), item.getCommentary());
        if (item.getCrossPosts() != null) {
            for (FeedItem crossPost : item.getCrossPosts()) {
                addCounts(context, endCounts, crossPost.getService(), crossPost.getCommentary());
            }
        }

        if (endCounts.isEmpty()) {
            return "";
        }
        StringBuilder rightSubText = new StringBuilder();
        for (Map.Entry<String, Integer> entry : endCounts.entrySet()) {
            if (rightSubText.length() > 0) {
                rightSubText.append(context.getString(StringRes.countSeparator));
            }
            String format = entry.getKey();
            int count = entry.getValue();
            // The key splits at its first '/': the left half for a count of exactly 1, the right
            // half otherwise. Share words "share" and "shares" give the key "%d share/%d shares",
            // so count 3 uses "%d shares", which StringFormatter.format fills with the count.
            int slashIx = format.indexOf('/');
            if (slashIx < 0) {
                // A key without '/' is logged and skipped.
                FlipboardManager.getInstance().getLog().info("invalid activity counts key format: %s", format);
                continue;
            }
            final String word;
            if (count == 1) {
                word = format.substring(0, slashIx);
            } else {
                word = format.substring(slashIx + 1);
            }
            rightSubText.append(StringFormatter.format(word, count));
        }
        return rightSubText.toString();
    }

    private static String commentFormat(Context context, ConfigService configService) {
        // The same key for every service, so comments from the item and all cross-posts merge into
        // one entry.
        return StringFormatter.format("%s/%s", context.getResources().getString(StringRes.commentCountSingular), context.getResources().getString(StringRes.commentCountPlural));
    }

    private static String genericFormat(Context context, ConfigService configService) {
        String singularItemString = configService.singularGenericItemString();
        String pluralItemString = configService.pluralGenericItemString();
        // Null unless both words are configured, which leaves generic counts out of the text.
        return (singularItemString != null && pluralItemString != null) ? "%d " + singularItemString + "/%d " + pluralItemString : null;
    }

    private static String likeFormat(Context context, ConfigService configService) {
        // Returning null hides this service's likes in the counts text.
        if (configService.hideLikesInSocialCard) {
            return null;
        }

        String likeActionType = configService.likeActionType;
        if (likeActionType != null) {
            if (likeActionType.equals("favorite")) {
                return StringFormatter.format("%s/%s", context.getResources().getString(StringRes.favoriteCountSingular), context.getResources().getString(StringRes.favoriteCountPlural));
            } else if (configService.likeActionType.equals("plusOne")) {
                // Both halves use the same plusOneCount string, so a count of 1 and larger counts
                // share one wording.
                return StringFormatter.format("%s/%s", context.getResources().getString(StringRes.plusOneCount), context.getResources().getString(StringRes.plusOneCount));
            }
        }
        // Reached for a null like type and for any type other than "favorite" and "plusOne".
        return StringFormatter.format("%s/%s", context.getResources().getString(StringRes.likeCountSingular), context.getResources().getString(StringRes.likeCountPlural));
    }

    private static String shareFormat(Context context, ConfigService configService) {
        String singularItemString = configService.singularShareItemString();
        String pluralItemString = configService.pluralShareItemString();
        return (singularItemString != null && pluralItemString != null) ? "%d " + singularItemString + "/%d " + pluralItemString : null;
    }

    public static String likeActionButtonLabel(Context context, ConfigService service) {
        // Checked first because a switch on a null String throws NullPointerException; unlisted
        // types fall through to the plain like label.
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    return context.getString(StringRes.favoriteButtonLabel);
                case "plusOne":
                    return context.getString(StringRes.plusOneButtonLabel);
                case "star":
                    return context.getString(StringRes.starButtonLabel);
            }
        }
        return context.getString(StringRes.likeButtonLabel);
    }

    public static String likeActionLabel(Context context, ConfigService service, boolean condensed) {
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    return context.getString(condensed ? StringRes.favoriteLabelCondensed : StringRes.favoriteLabel);
                case "plusOne":
                    return context.getString(condensed ? StringRes.plusOneLabelCondensed : StringRes.plusOneLabel);
                case "star":
                    return context.getString(condensed ? StringRes.starLabelCondensed : StringRes.starLabel);
            }
        }
        return context.getString(condensed ? StringRes.likeLabelCondensed : StringRes.likeLabel);
    }

    public static String likeActionPrompt(Context context, ConfigService service) {
        String label = null;
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    label = context.getString(StringRes.favoritePromptFormat);
                    break;
                case "plusOne":
                    label = context.getString(StringRes.plusOnePromptFormat);
                    break;
                case "star":
                    label = context.getString(StringRes.starPromptFormat);
                    break;
            }
        }
        // Covers both a null type and a type the switch does not list.
        if (label == null) {
            label = context.getString(StringRes.likePromptFormat);
        }
        // The chosen format is filled with the service name.
        return StringFormatter.format(label, service.getName());
    }

    public static String shareActionLabel(Context context, ConfigService service) {
        // The same null guard as the like labels; any other type gets the plain share label.
        if (service.shareActionType != null) {
            switch (service.shareActionType) {
                case "reblog":
                    return context.getString(StringRes.reblogLabel);
                case "repost":
                    return context.getString(StringRes.repostLabel);
                case "retweet":
                    return context.getString(StringRes.retweetLabel);
            }
        }
        return context.getString(StringRes.shareLabel);
    }

    public static String likeNamePrompt(Context context, ConfigService service) {
        return StringFormatter.format(context.getString(StringRes.likeNamePromptFormat), service.getName());
    }

    /** Asks the user to log in to [service] before sharing through it. */
    public static String getLoginToShareMessage(Context context, ConfigService service) {
        return StringFormatter.format(context.getString(flipboard.app.R.string.login_to_service_format), service.getName());
    }

    /** Asks the user to log in to [service] before liking through it, in the service's own words. */
    public static String getLoginToLikeMessage(Context context, ConfigService service) {
        // The same text as likeActionPrompt, so it follows the service's like action type.
        return likeActionPrompt(context, service);
    }

    /** The error shown when a like or an unlike on [service] failed. */
    public static String getLikeErrorMessage(Context context, ConfigService service, boolean like) {
        // like true picks the like-failure format and false the unlike one; both are filled with
        // the service name.
        int format = like ? flipboard.app.R.string.like_error_message_format : flipboard.app.R.string.unlike_error_message_format;
        return StringFormatter.format(context.getString(format), service.getName());
    }

    /** The error shown when sharing through [service] failed. */
    public static String shareErrorMessage(Context context, ConfigService service) {
        return context.getString(flipboard.app.R.string.share_error);
    }
}
