package flipboard.gui;

import android.widget.AdapterView;

/**
 * Base class for item-selected listeners that ignore the nothing-selected event.
 */
public abstract class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener {
    /**
     * Left empty on purpose; subclasses handle only onItemSelected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
