package com.telralix.clm.dto.model.policy;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Result of a completed policy evaluation; its content is not read here, so a payload carrying one
 * still binds and writes back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyEvaluationResult {
}
