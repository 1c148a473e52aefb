package com.telralix.clm.dto.model;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Receipt of a submitted scan; its content is not read here, so a payload carrying one still binds
 * and writes back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanReceipt {
}
