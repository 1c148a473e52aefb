/*
 * Extends the three-token type with an integer ttl for each token, giving the shape of a token
 * response. The constructor takes the tokens and ttls interleaved, passes the tokens to the parent
 * and keeps the ttls here. Jackson reads and writes all six snake_case keys through the annotated
 * constructor and getters, and equality covers all six fields.
 */
package com.telralix.clm.dto.model.looker;

import java.util.Objects;

import zz.com.fasterxml.jackson.annotation.JsonProperty;

public class EmbedCookielessSessionGenerateTokensResponse extends EmbedCookielessSessionGenerateTokens {

    private final int navigationTokenTtl;
    private final int apiTokenTtl;
    private final int sessionReferenceTokenTtl;

    /**
     * The parameter order differs from the parent constructor: each ttl follows its token, so a
     * positional caller must pass token, ttl, token, ttl, token, ttl.
     */
    public EmbedCookielessSessionGenerateTokensResponse(
            @JsonProperty("navigation_token") String navigationToken,
            @JsonProperty("navigation_token_ttl") int navigationTokenTtl,
            @JsonProperty("api_token") String apiToken,
            @JsonProperty("api_token_ttl") int apiTokenTtl,
            @JsonProperty("session_reference_token") String sessionReferenceToken,
            @JsonProperty("session_reference_token_ttl") int sessionReferenceTokenTtl) {
        super(navigationToken, apiToken, sessionReferenceToken);
        this.navigationTokenTtl = navigationTokenTtl;
        this.apiTokenTtl = apiTokenTtl;
        this.sessionReferenceTokenTtl = sessionReferenceTokenTtl;
    }

    @JsonProperty("navigation_token_ttl")
    public int getNavigationTokenTtl() {
        return navigationTokenTtl;
    }

    @JsonProperty("api_token_ttl")
    public int getApiTokenTtl() {
        return apiTokenTtl;
    }

    @JsonProperty("session_reference_token_ttl")
    public int getSessionReferenceTokenTtl() {
        return sessionReferenceTokenTtl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmbedCookielessSessionGenerateTokensResponse that = (EmbedCookielessSessionGenerateTokensResponse) o;
        // Compares the inherited tokens along with the ttls, so two responses with equal tokens
        // but, for example, api_token_ttl 300 and 600 are unequal.
        return Objects.equals(navigationToken, that.navigationToken)
                && Objects.equals(navigationTokenTtl, that.navigationTokenTtl)
                && Objects.equals(apiToken, that.apiToken)
                && Objects.equals(apiTokenTtl, that.apiTokenTtl)
                && Objects.equals(sessionReferenceToken, that.sessionReferenceToken)
                && Objects.equals(sessionReferenceTokenTtl, that.sessionReferenceTokenTtl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(navigationToken, navigationTokenTtl, apiToken, apiTokenTtl, sessionReferenceToken, sessionReferenceTokenTtl);
    }
}
