package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's boards (or the one board a call was about) as table-of-contents sections.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    private List<TocSection> results;

    public List<TocSection> getResults() {
        return results;
    }
}
