/*
 * Lists the user's muted source domains and muted authors under section headers, each row with a
 * checkbox, and writes the user's changes back to the user session whenever the activity pauses.
 * onCreate takes a user-state snapshot and builds MuteAdapter from it. Next to the mixed
 * header-and-row list it displays, the adapter keeps its domain entries and author entries in
 * separate lists. Checkbox clicks only flip flags on those entries. applyChanges then turns the
 * flags into muteAuthors, unmuteAuthors and unmuteSourceDomains calls. Authors can be unmuted and
 * muted again, while domains can only be unmuted.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.UserSession;
import flipboard.util.CrashReporter;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity {
    UserSession service;
    private MuteAdapter muteAdapter;
    UserState.State userState;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup when the activity is already finishing, so no user state is read and no
        // adapter exists.
        if (isFinishing()) return;

        service = flipboardManager.getUser();
        // The adapter is built from this snapshot, so it must be assigned before MuteAdapter is
        // constructed.
        userState = service.createUserState().state;

        muteAdapter = new MuteAdapter();

        setContentView(app.res.Layouts.activity_mute);
        getToolbar().setTitle(getText(app.res.Strings.mute_title));

        ListView muteList = (ListView) findViewById(app.res.Ids.mute_list);

        // The empty view is shown when neither muted domains nor muted authors exist, since the
        // adapter then holds no items.
        View emptyView = View.inflate(this, app.res.Layouts.mute_empty, null);
        ((ViewGroup) findViewById(app.res.Ids.mute_empty_container)).addView(emptyView);
        muteList.setEmptyView(emptyView);
        muteList.setAdapter(muteAdapter);

        // The result must be set before finish, which can run before onPause.
        setResult(RESULT_OK);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, not only on finish. applyChanges clears its own flags and removes
        // unmuted domains, so a later pause does not resend the same changes.
        muteAdapter.applyChanges();
    }

    @Override
    public String getScreenName() {
        return "mute";
    }

    class MuteAdapter extends ArrayAdapter<Object> {
        /**
         * Domain rows, kept apart from the display list so applyChanges can scan them. authors
         * stays null when there are no muted authors, and applyChanges checks for that.
         */
        List<DomainEntry> entries = new ArrayList<DomainEntry>();

        List<AuthorEntry> authors;

        MuteAdapter() {
            // The resource ids are 0 because getView is overridden and builds every row itself.
            super(MuteActivity.this, 0, 0);

            // Display order is the domain header and domains in stored order, then the author
            // header and authors sorted by name. Each section is added only when it is non-empty.
            if (!userState.data.mutedSourceDomains.isEmpty()) {
                add(new HeaderEntry(getString(app.res.Strings.muted_domains_header)));
                for (String domain : userState.data.mutedSourceDomains) {
                    DomainEntry domainEntry = new DomainEntry(domain);
                    entries.add(domainEntry);
                    add(domainEntry);
                }
            }

            if (userState.data.mutedAuthors.size() > 0) {
                add(new HeaderEntry(getString(app.res.Strings.muted_authors_header)));
                authors = addSortedAuthors(userState.data.mutedAuthors);
            }
        }

        /**
         * Wraps each muted author in an AuthorEntry, sorts them case-insensitively by display
         * name, adds them to the adapter and returns the sorted list. An element that fails the
         * cast to MutedAuthor is reported and skipped rather than aborting the screen. For
         * example, names "bob", "Alice" and a nameless author with username "carl" come out as
         * Alice, bob, carl.
         */
        List<AuthorEntry> addSortedAuthors(List<UserState.MutedAuthor> mutedAuthorsOriginal) {
            List<AuthorEntry> mutedAuthors = new ArrayList<AuthorEntry>(mutedAuthorsOriginal.size());
            for (int i = 0, mutedAuthorsSize = mutedAuthorsOriginal.size(); i < mutedAuthorsSize; i++) {
                try {
                    UserState.MutedAuthor mutedAuthor = mutedAuthorsOriginal.get(i);
                    mutedAuthors.add(new AuthorEntry(mutedAuthor));
                } catch (ClassCastException ex) {
                    CrashReporter.reportException(new RuntimeException("Invalid muted author", ex), app.util.CollectionUtils.describe(mutedAuthorsOriginal.get(i)));
                }
            }

            class AuthorNameComparator implements Comparator<AuthorEntry> {
                public int compare(AuthorEntry m1, AuthorEntry m2) {
                    return m1.getDisplayName().compareToIgnoreCase(m2.getDisplayName());
                }
            }
            Collections.sort(mutedAuthors, new AuthorNameComparator());

            for (AuthorEntry e : mutedAuthors) {
                add(e);
            }

            return mutedAuthors;
        }

        void applyChanges() {
            if (authors != null) {
                List<UserState.MutedAuthor> newBlocks = null;
                List<UserState.MutedAuthor> releasedBlocks = null;
                for (AuthorEntry authorEntry : authors) {
                    if (authorEntry.changed) {
                        // The flag is cleared before sending, so the same change is not resent on
                        // the next pause. An author unchecked and then checked again still has
                        // changed set and lands in newBlocks.
                        authorEntry.changed = false;
                        if (authorEntry.muted) {
                            if (newBlocks == null) newBlocks = new ArrayList<UserState.MutedAuthor>();
                            newBlocks.add(authorEntry.author);
                        } else {
                            if (releasedBlocks == null)
                                releasedBlocks = new ArrayList<UserState.MutedAuthor>();
                            releasedBlocks.add(authorEntry.author);
                        }
                    }
                }

                // Each service call is made only when its list was created, so a pause with no
                // author changes makes no author calls.
                if (newBlocks != null) {
                    service.muteAuthors(newBlocks);
                }

                if (releasedBlocks != null) {
                    service.unmuteAuthors(releasedBlocks);
                }
            }

            List<DomainEntry> unmuteEntries = new LinkedList<DomainEntry>();
            List<String> unmuteDomains = new LinkedList<String>();
            // Any domain whose checkbox was cleared is unmuted. Those entries are then removed
            // from entries, so later pauses do not unmute them again.
            for (DomainEntry entry : entries) {
                if (!entry.enabled) {
                    unmuteEntries.add(entry);
                    unmuteDomains.add(entry.domain);
                }
            }
            if (!unmuteEntries.isEmpty()) {
                entries.removeAll(unmuteEntries);
                service.unmuteSourceDomains(unmuteDomains);
            }

            // The result is RESULT_OK here as in onCreate, whatever changes were made.
            setResult(RESULT_OK);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and inflates a new row on every call; each row's state lives in
            // its entry object, not in the view.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            Object item = getItem(position);
            if (item instanceof HeaderEntry) {
                v = inflater.inflate(app.res.Layouts.mute_header, parent, false);
                FLTextView titleText = (FLTextView) v.findViewById(app.res.Ids.title);
                titleText.setText(((HeaderEntry) item).title);
            } else if (item instanceof AuthorEntry) {
                final AuthorEntry entry = (AuthorEntry) item;
                v = inflater.inflate(app.res.Layouts.mute_item, parent, false);
                ConfigService configService = flipboardManager.getConfigService(entry.author.serviceName);
                FLMediaView thumb = (FLMediaView) v.findViewById(app.res.Ids.icon);
                // The service icon is loaded only when the row has an icon view and the author's
                // config service has an icon64URL.
                if (null != thumb && configService.icon64URL != null) {
                    ImageManager.createBuilder(MuteActivity.this).load(configService.icon64URL).into(thumb);
                }
                FLTextView service = (FLTextView) v.findViewById(app.res.Ids.label);
                service.setText(entry.getDisplayName());
                final CheckBox enabled = (CheckBox) v.findViewById(app.res.Ids.checkbox);
                // The checkbox shows the entry's current flag. A click copies the new state back
                // and marks the entry changed so that applyChanges picks it up.
                enabled.setChecked(entry.muted);
                enabled.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        entry.muted = enabled.isChecked();
                        entry.changed = true;
                    }
                });
            } else if (item instanceof DomainEntry) {
                final DomainEntry entry = (DomainEntry) item;
                v = inflater.inflate(app.res.Layouts.mute_item, parent, false);
                FLMediaView thumb = (FLMediaView) v.findViewById(app.res.Ids.icon);
                // Domain rows have no icon, so the icon view is hidden.
                thumb.setVisibility(View.GONE);
                FLTextView domain = (FLTextView) v.findViewById(app.res.Ids.label);
                domain.setText(entry.getDomain());
                final CheckBox enabled = (CheckBox) v.findViewById(app.res.Ids.checkbox);
                enabled.setChecked(entry.enabled);
                enabled.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        entry.enabled = enabled.isChecked();
                    }
                });
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            Object item = getItem(position);
            if (item instanceof AuthorEntry) {
                return true;
            }

            return false;
        }

        class HeaderEntry {
            String title;

            HeaderEntry(String title) {
                this.title = title;
            }
        }

        class DomainEntry {
            String domain;

            /**
             * True means the domain stays muted; false means applyChanges unmutes it.
             */
            boolean enabled = true;

            DomainEntry(String domain) {
                this.domain = domain;
            }

            String getDomain() {
                return domain;
            }
        }

        class AuthorEntry {
            UserState.MutedAuthor author;

            /**
             * Starts true because every listed author is currently muted; changed records that the
             * checkbox was clicked since the last applyChanges.
             */
            boolean muted = true;

            boolean changed;

            AuthorEntry(UserState.MutedAuthor author) {
                this.author = author;
            }

            /**
             * Falls back from display name to username to "", so the result is never null and the
             * sort comparator cannot fail on it. Authors with neither name sort first.
             */
            String getDisplayName() {
                String name = author.authorDisplayName;
                if (name == null) {
                    name = author.authorUsername;
                }
                if (name == null) {
                    name = "";
                }
                return name;
            }
        }
    }
}
