/*
 * Carries the three tokens of a cookieless embed session and maps them to snake_case JSON keys
 * through the annotated constructor and getters. It is also the base type that the response
 * subclass extends with ttl values. Fields are final, so an instance is fixed once built.
 */
package com.telralix.clm.dto.model.looker;

import java.util.Objects;

import zz.com.fasterxml.jackson.annotation.JsonProperty;

public class EmbedCookielessSessionGenerateTokens {

    /**
     * Protected so the response subclass can compare these fields directly in its own equals.
     */
    protected final String navigationToken;
    protected final String apiToken;
    protected final String sessionReferenceToken;

    public EmbedCookielessSessionGenerateTokens(
            @JsonProperty("navigation_token") String navigationToken,
            @JsonProperty("api_token") String apiToken,
            @JsonProperty("session_reference_token") String sessionReferenceToken) {
        this.navigationToken = navigationToken;
        this.apiToken = apiToken;
        this.sessionReferenceToken = sessionReferenceToken;
    }

    @JsonProperty("navigation_token")
    public String getNavigationToken() {
        return navigationToken;
    }

    @JsonProperty("api_token")
    public String getApiToken() {
        return apiToken;
    }

    @JsonProperty("session_reference_token")
    public String getSessionReferenceToken() {
        return sessionReferenceToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a base instance never equals a subclass
        // instance, even with identical tokens, which keeps equals symmetric across the hierarchy.
        if (o == null || getClass() != o.getClass()) return false;
        EmbedCookielessSessionGenerateTokens that = (EmbedCookielessSessionGenerateTokens) o;
        return Objects.equals(navigationToken, that.navigationToken)
                && Objects.equals(apiToken, that.apiToken)
                && Objects.equals(sessionReferenceToken, that.sessionReferenceToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(navigationToken, apiToken, sessionReferenceToken);
    }
}
