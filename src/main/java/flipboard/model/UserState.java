package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.store.JsonModel;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's state as the server keeps it (sections, muted authors and domains, hidden links,
 * settings) with its revision. The same shape is read from, and written to, the server.
 */
public class UserState extends FlipboardBaseResponse {
    public long userid;
    /**
     * The revision the server gave an uploaded state.
     */
    public int revision;
    public State state;
    /**
     * The user's counts that the server sends with its user info.
     */
    public UserStatistics statistics;

    public UserState() {
    }

    /**
     * The state the server sent with the user's info.
     */
    public UserState(UserInfo info) {
        userid = info.getUserid();
        state = info.state;
        statistics = info.userState;
    }

    /**
     * A copy of current's state for the user to change and upload: everything but the sections,
     * which the caller adds. With no current state the copy starts empty.
     */
    public UserState(long userid, UserState current) {
        this.userid = userid;
        state = new State();
        if (current != null && current.state != null) {
            state.revision = current.state.revision;
            if (current.state.data != null) {
                state.data = new Data(current.state.data);
            }
        }
    }

    public int getRevision() {
        return state != null ? state.revision : revision;
    }

    /**
     * True when the server holds no state for the user.
     */
    public boolean empty() {
        return state == null || state.data == null;
    }

    private Data data() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    public void addSection(TocSection section) {
        data().tocSections.add(section);
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        if (empty()) {
            return false;
        }
        for (MutedAuthor muted : state.data.mutedAuthors) {
            if (muted.isSameAuthor(author)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the authors not muted yet; true if any was added.
     */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        boolean changed = false;
        for (MutedAuthor author : authors) {
            if (!isAuthorMuted(author)) {
                data().mutedAuthors.add(author);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes the given authors; true if any was muted.
     */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        if (empty()) {
            return false;
        }
        boolean changed = false;
        for (MutedAuthor author : authors) {
            for (int i = state.data.mutedAuthors.size() - 1; i >= 0; i--) {
                if (state.data.mutedAuthors.get(i).isSameAuthor(author)) {
                    state.data.mutedAuthors.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public boolean isHiddenURL(String url) {
        return !empty() && state.data.hiddenURLs.contains(url);
    }

    /**
     * True if the link was not hidden yet.
     */
    public boolean addHiddenURL(String url) {
        if (isHiddenURL(url)) {
            return false;
        }
        data().hiddenURLs.add(url);
        return true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return empty() ? null : state.data.pushNotificationSettings;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        data().pushNotificationSettings = settings;
    }

    public static class State extends JsonModel {
        public int revision;
        /**
         * Set by the server when the state didn't change since the revision asked about.
         */
        public boolean unmodified;
        public Data data = new Data();
    }

    public static class Data extends JsonModel {
        public List<TocSection> tocSections = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public Map<String, Boolean> pushNotificationSettings = new HashMap<>();
        public String rateMeReply;
        public String prominenceOverrideType;

        public Data() {
        }

        Data(Data other) {
            mutedAuthors.addAll(other.mutedAuthors);
            mutedSourceDomains.addAll(other.mutedSourceDomains);
            hiddenURLs.addAll(other.hiddenURLs);
            if (other.pushNotificationSettings != null) {
                pushNotificationSettings.putAll(other.pushNotificationSettings);
            }
            rateMeReply = other.rateMeReply;
            prominenceOverrideType = other.prominenceOverrideType;
        }

        public List<MutedAuthor> getMutedAuthors() {
            return mutedAuthors;
        }
    }

    /**
     * An author whose items the user doesn't want to see, known by service and id.
     */
    public static class MutedAuthor extends JsonModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        boolean isSameAuthor(MutedAuthor other) {
            return authorID != null && authorID.equals(other.authorID)
                    && (serviceName == null ? other.serviceName == null : serviceName.equals(other.serviceName));
        }
    }
}
