/*
 * Carries a remediation option between JSON and code: Jackson creates it through the no-argument
 * constructor, fills it by setters, skips unknown properties and writes no null field.
 */
package com.telralix.clm.dto.model.remediation;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One way to remediate: the kind of change and what it does.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemediationChangeOption {

    /**
     * Kept as a plain string, so any kind a payload sends is accepted as it is.
     */
    private String type;
    private RemediationChangeAction data;

    public RemediationChangeOption() {
    }

    public RemediationChangeOption(String type, RemediationChangeAction data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RemediationChangeAction getData() {
        return data;
    }

    public void setData(RemediationChangeAction data) {
        this.data = data;
    }
}
