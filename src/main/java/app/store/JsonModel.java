/*
 * Gives subclasses a toString that prints their JSON through JsonHelper.
 */
package app.store;

public class JsonModel {
    public String toString(){
        return JsonHelper.toJson(this);
    }
}
