package flipboard.model;

import app.store.JsonModel;
import flipboard.service.MagazineVisibility;

/**
 * A magazine of the user or one they contribute to; magazineTarget is what flips are sent to.
 */
public class Magazine extends JsonModel {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String service;
    public String imageURL;
    public Image image;
    public String magazineTarget;
    public MagazineVisibility magazineVisibility;
    public String magazineCategory;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public Author author = new Author();

    /**
     * Set on a magazine that exists only locally, to be created before anything is flipped into it.
     */
    public boolean isDummyMagazine;

    public Magazine() {
    }

    /**
     * The magazine a section link points to.
     */
    public Magazine(FeedSectionLink link) {
        remoteid = link.remoteid;
        feedType = link.feedType;
        title = link.title;
        description = link.description;
        service = link.service;
        imageURL = link.imageURL;
        image = link.image;
        author.userid = link.userID;
        author.authorUsername = link.username;
    }

    /**
     * Magazines are public unless marked private.
     */
    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }

    /** The web address the magazine links to, if any; a new magazine is created with it. */
    public String link;
}
