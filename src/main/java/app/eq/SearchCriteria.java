/*
 * Mutable search filter: free text, optional voice and model, a tag set and a sort key.
 * hasCriteria is true when the text is non-blank after trimming, voice or model is set, or any tag
 * is present. It ignores the sort key.
 */
package app.eq;

import java.util.LinkedHashSet;

public final class SearchCriteria {
    public String model;
    public String sort;
    public String text = "";
    public final LinkedHashSet tags;
    public String voice;

    public SearchCriteria() {
        this.voice = null;
        this.model = null;
        this.tags = new LinkedHashSet();
        this.sort = "default";
    }

    public final boolean hasCriteria() {
        String textCriterion = this.text;
        if ((textCriterion == null || textCriterion.trim().isEmpty()) && this.voice == null && this.model == null) {
            return !this.tags.isEmpty();
        }
        return true;
    }
}
