/*
 * A plain repository description whose public fields Jackson binds directly. A null name, format
 * or type is left out of the output, while the primitive boolean flags are always written.
 */
package com.telralix.clm.dto.model.repository;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryDTO {
    public String name;
    public String format;
    public RepositoryType type;
    public boolean auditEnabled;
    public boolean quarantineEnabled;
    public boolean policyCompliantComponentSelectionEnabled;
    public boolean namespaceConfusionProtectionEnabled;
}
