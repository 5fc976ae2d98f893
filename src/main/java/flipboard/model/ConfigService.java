package flipboard.model;

import java.util.List;

import app.store.JsonModel;
import flipboard.service.FlipboardManager;

/**
 * What the app knows of one service (its name, icons and social actions), from services.json.
 * Texts are given as keys of the server's strings and looked up when asked for.
 */
public class ConfigService extends JsonModel {
    public String id;
    public String name;
    public String icon32URL;
    public String icon64URL;
    public List<String> contentDomainURLs;
    public String tocServiceTileColor;
    public String tocSignInTextKey;

    public String likeActionType;
    public String shareActionType;
    public String likeIconStyle;
    public String shareIconStyle;
    public boolean supportsLike;
    public boolean supportsUnlike;
    public boolean supportsUnreadCounts;
    public boolean hideLikesInSocialCard;
    public boolean defaultShareTextEnabled;
    public boolean canShare;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String singularGenericItemStringKey;
    public String pluralGenericItemStringKey;
    public String pastTenseShareAlertTitleKey;
    public String pastTenseLikeAlertTitleKey;

    public boolean isSubscriptionService;
    public List<String> whitelistedDeviceNames;
    public String stateNonAuthenticatedHTML;

    /**
     * Set on services read from services.json, as opposed to ones made up locally.
     */
    public transient boolean fromServer;

    public String getName() {
        return name;
    }

    private static String text(String key) {
        return key == null ? null : FlipboardManager.getInstance().getDynamicString(key);
    }

    public String tocSignInText() {
        return text(tocSignInTextKey);
    }

    public String primaryShareButtonTitle() {
        return text(primaryShareButtonTitleKey);
    }

    public String singularShareItemString() {
        return text(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return text(pluralShareItemStringKey);
    }

    public String singularGenericItemString() {
        return text(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return text(pluralGenericItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return text(pastTenseShareAlertTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return text(pastTenseLikeAlertTitleKey);
    }

    /** Comments of this service are listed newest first. */
    public boolean newestCommentsFirst;

    /** The image services.json gives for this service's verified badge, if any. */
    public String verifiedImageURL;

    /** The service's icon: the larger one when both sizes are given. */
    public String getIcon() {
        return icon64URL != null ? icon64URL : icon32URL;
    }

    /** The verified badge's image, or the service's own icon when no badge image is given. */
    public String getVerifiedImageURLOrDefault() {
        return verifiedImageURL != null ? verifiedImageURL : getIcon();
    }

    /*
     * The pages shown on a service's section for each sign-in state, per form factor, as keys of the
     * server's strings; the NoSubscribe keys are the pages for users who can't subscribe there.
     */
    public String stateNonAuthenticatedSmartphoneHTMLKey;
    public String stateNonAuthenticatedSmartphoneNoSubscribeHTMLKey;
    public String stateNonAuthenticatedTabletHTMLKey;
    public String stateNonAuthenticatedTabletNoSubscribeHTMLKey;
    public String stateAuthenticatedNonSubscriberSmartphoneHTMLKey;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTMLKey;
    public String stateAuthenticatedNonSubscriberTabletHTMLKey;
    public String stateAuthenticatedNonSubscriberTabletNoSubscribeHTMLKey;
    public String stateAuthenticatedNonEntitledSmartphoneHTMLKey;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTMLKey;
    public String stateAuthenticatedNonEntitledTabletHTMLKey;
    public String stateAuthenticatedNonEntitledTabletNoSubscribeHTMLKey;

    /** The page under [key], or under [noSubscribeKey] (when it is set) for a user who can't subscribe. */
    private static String stateHtml(String key, String noSubscribeKey, boolean canSubscribe) {
        return text(!canSubscribe && noSubscribeKey != null ? noSubscribeKey : key);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean canSubscribe) {
        return stateHtml(stateNonAuthenticatedSmartphoneHTMLKey, stateNonAuthenticatedSmartphoneNoSubscribeHTMLKey, canSubscribe);
    }

    public String stateNonAuthenticatedTabletHTML(boolean canSubscribe) {
        return stateHtml(stateNonAuthenticatedTabletHTMLKey, stateNonAuthenticatedTabletNoSubscribeHTMLKey, canSubscribe);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean canSubscribe) {
        return stateHtml(stateAuthenticatedNonSubscriberSmartphoneHTMLKey, stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTMLKey, canSubscribe);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean canSubscribe) {
        return stateHtml(stateAuthenticatedNonSubscriberTabletHTMLKey, stateAuthenticatedNonSubscriberTabletNoSubscribeHTMLKey, canSubscribe);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean canSubscribe) {
        return stateHtml(stateAuthenticatedNonEntitledSmartphoneHTMLKey, stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTMLKey, canSubscribe);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean canSubscribe) {
        return stateHtml(stateAuthenticatedNonEntitledTabletHTMLKey, stateAuthenticatedNonEntitledTabletNoSubscribeHTMLKey, canSubscribe);
    }
}
