/*
 * A remediation change option that also flags whether it is the golden choice; the flag defaults
 * to false.
 */
package com.telralix.clm.dto.model.remediation;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemediationRecommendedChangeOption extends RemediationChangeOption {

    private boolean isGolden = false;

    public RemediationRecommendedChangeOption() {
    }

    public RemediationRecommendedChangeOption(String type, RemediationChangeAction data, boolean isGolden) {
        super(type, data);
        this.isGolden = isGolden;
    }

    /**
     * The getter and setter named IsGolden give the JSON property isGolden. Because it is a
     * primitive boolean, it is always written, even when false, despite NON_NULL.
     */
    public boolean getIsGolden() {
        return isGolden;
    }

    public void setIsGolden(boolean golden) {
        isGolden = golden;
    }
}
