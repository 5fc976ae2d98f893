/*
 * Moves one subscribed section from fromIndex to toIndex, then renumbers positions; returns false
 * when either index is past the end of the list.
 */
package flipboard.service;

class SectionMoveChange implements UserSession.UserStateChange {
    final SectionMover mover;

    SectionMoveChange(SectionMover mover) {
        this.mover = mover;
    }

    @Override
    public boolean run() {
        if (mover.fromIndex >= mover.session.sections.size() || mover.toIndex >= mover.session.sections.size()) {
            return false;
        }
        Section section = mover.session.sections.remove(mover.fromIndex);
        // The insert index counts in the shortened list: for [C,A,B,D], moving 1 to 3 gives
        // [C,B,D,A].
        mover.session.sections.add(mover.toIndex, section);
        mover.session.reorderSections(mover.session.sections, true);
        return true;
    }
}
