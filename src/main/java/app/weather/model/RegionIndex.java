/*
 * A titled index: a flat list of names plus groups of strings keyed by name.
 */
package app.weather.model;

import java.util.List;
import java.util.Map;

public class RegionIndex {

    private String title;
    private List<String> names;
    private Map<String, List<String>> groups;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public Map<String, List<String>> getGroups() {
        return groups;
    }

    /**
     * Both collections are stored as given, and the getters return the same references.
     */
    public void setGroups(Map<String, List<String>> groups) {
        this.groups = groups;
    }

}
