/*
 * Holds the eight values of an acquired cookieless embed session: four tokens, each paired with an
 * integer time-to-live. The values are read from and written to JSON under snake_case names.
 * Jackson builds an instance through the annotated constructor and writes it back through the
 * annotated getters, so the same keys are used in both directions. All fields are final, so an
 * instance cannot change after construction, and equality and hashing cover every field.
 */
package com.telralix.clm.dto.model.looker;

import java.util.Objects;

import zz.com.fasterxml.jackson.annotation.JsonProperty;

public class EmbedCookielessSessionAcquire {

    private final String authenticationToken;
    private final int authenticationTokenTtl;
    private final String navigationToken;
    private final int navigationTokenTtl;
    private final String apiToken;
    private final int apiTokenTtl;
    private final String sessionReferenceToken;
    private final int sessionReferenceTokenTtl;

    /**
     * Jackson uses this constructor as the creator because every parameter is bound to a JSON key.
     * With default mapper settings, a key absent from the input gives null for a token and 0 for a
     * ttl rather than an error.
     */
    public EmbedCookielessSessionAcquire(
            @JsonProperty("authentication_token") String authenticationToken,
            @JsonProperty("authentication_token_ttl") int authenticationTokenTtl,
            @JsonProperty("navigation_token") String navigationToken,
            @JsonProperty("navigation_token_ttl") int navigationTokenTtl,
            @JsonProperty("api_token") String apiToken,
            @JsonProperty("api_token_ttl") int apiTokenTtl,
            @JsonProperty("session_reference_token") String sessionReferenceToken,
            @JsonProperty("session_reference_token_ttl") int sessionReferenceTokenTtl) {
        this.authenticationToken = authenticationToken;
        this.authenticationTokenTtl = authenticationTokenTtl;
        this.navigationToken = navigationToken;
        this.navigationTokenTtl = navigationTokenTtl;
        this.apiToken = apiToken;
        this.apiTokenTtl = apiTokenTtl;
        this.sessionReferenceToken = sessionReferenceToken;
        this.sessionReferenceTokenTtl = sessionReferenceTokenTtl;
    }

    /**
     * Each getter repeats its constructor key, so output uses the same snake_case name the input
     * was read from, for example authentication_token rather than the bean name
     * authenticationToken.
     */
    @JsonProperty("authentication_token")
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @JsonProperty("authentication_token_ttl")
    public int getAuthenticationTokenTtl() {
        return authenticationTokenTtl;
    }

    @JsonProperty("navigation_token")
    public String getNavigationToken() {
        return navigationToken;
    }

    @JsonProperty("navigation_token_ttl")
    public int getNavigationTokenTtl() {
        return navigationTokenTtl;
    }

    @JsonProperty("api_token")
    public String getApiToken() {
        return apiToken;
    }

    @JsonProperty("api_token_ttl")
    public int getApiTokenTtl() {
        return apiTokenTtl;
    }

    @JsonProperty("session_reference_token")
    public String getSessionReferenceToken() {
        return sessionReferenceToken;
    }

    @JsonProperty("session_reference_token_ttl")
    public int getSessionReferenceTokenTtl() {
        return sessionReferenceTokenTtl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmbedCookielessSessionAcquire that = (EmbedCookielessSessionAcquire) o;
        // Two instances are equal only when all four tokens and all four ttls match.
        // Objects.equals treats two null tokens as equal, and the int ttls are boxed and compared
        // by value.
        return Objects.equals(authenticationToken, that.authenticationToken)
                && Objects.equals(authenticationTokenTtl, that.authenticationTokenTtl)
                && Objects.equals(navigationToken, that.navigationToken)
                && Objects.equals(navigationTokenTtl, that.navigationTokenTtl)
                && Objects.equals(apiToken, that.apiToken)
                && Objects.equals(apiTokenTtl, that.apiTokenTtl)
                && Objects.equals(sessionReferenceToken, that.sessionReferenceToken)
                && Objects.equals(sessionReferenceTokenTtl, that.sessionReferenceTokenTtl);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects always have equal
        // hash codes, as hash-based collections require.
        return Objects.hash(authenticationToken, authenticationTokenTtl,
                navigationToken, navigationTokenTtl,
                apiToken, apiTokenTtl,
                sessionReferenceToken, sessionReferenceTokenTtl);
    }
}
