/*
 * Groups the version changes offered for remediation with an optional suggested change. On output,
 * null fields are omitted, and unknown input properties are ignored.
 */
package com.telralix.clm.dto.model.remediation;

import java.util.ArrayList;
import java.util.List;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemediationOptions {

    private List<RemediationChangeOption> versionChanges;
    private RemediationRecommendedChangeOption suggestedVersionChange;

    /**
     * Leaves suggestedVersionChange null, so it is dropped from serialized JSON. The list is
     * stored exactly as given, even if it is null.
     */
    public RemediationOptions(List<RemediationChangeOption> versionChanges) {
        this.versionChanges = versionChanges;
    }

    /**
     * Starts with an empty mutable list, so callers can add to getVersionChanges() without a null
     * check.
     */
    public RemediationOptions() {
        this.versionChanges = new ArrayList<>();
    }

    public RemediationOptions(List<RemediationChangeOption> versionChanges, RemediationRecommendedChangeOption suggestedVersionChange) {
        this.versionChanges = versionChanges;
        this.suggestedVersionChange = suggestedVersionChange;
    }

    public List<RemediationChangeOption> getVersionChanges() {
        return versionChanges;
    }

    public void setVersionChanges(List<RemediationChangeOption> versionChanges) {
        this.versionChanges = versionChanges;
    }

    public RemediationRecommendedChangeOption getSuggestedVersionChange() {
        return suggestedVersionChange;
    }
}
