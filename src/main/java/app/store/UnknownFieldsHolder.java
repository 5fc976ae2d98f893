/*
 * Implemented by models whose raw JSON map the adapter stores and merges back.
 */
package app.store;

import java.util.Map;

public interface UnknownFieldsHolder {
    Map<String, Object> getUnknownElements();

    void setUnknownElements(Map<String, Object> map);
}
