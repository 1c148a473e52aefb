/*
 * Lists the two repository types. The constants are lowercase, so their JSON form is proxy or
 * hosted.
 */
package com.telralix.clm.dto.model.repository;

import zz.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import zz.com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public enum RepositoryType {
    proxy,
    hosted
}
