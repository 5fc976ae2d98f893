/*
 * Views report their metering view type and accept an exit path.
 */
package flipboard.util;

public interface MeteredView {
    MeteringHelper.ViewType getViewType();

    void setExitPath(MeteringHelper.ExitPath exitPath);
}
