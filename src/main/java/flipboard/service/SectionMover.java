/*
 * Carries a session and two section indices; when run, applies them as a SectionMoveChange through
 * the session's state-change method.
 */
package flipboard.service;

class SectionMover implements Runnable {
    final UserSession session;
    final int fromIndex;
    final int toIndex;

    SectionMover(UserSession user, int fromIndex, int toIndex) {
        this.session = user;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        session.applyStateChange(new SectionMoveChange(this));
    }
}
