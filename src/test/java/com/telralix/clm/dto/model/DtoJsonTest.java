/*
 * Round-trips several DTOs through one Jackson ObjectMapper, checking both how JSON binds into
 * them and how they serialize back. Each test reads a JSON string and asserts fields through the
 * DTO's accessors. It then compares the re-serialized output either as an exact string, where key
 * order and omitted members matter, or as parsed trees, where only content matters. The equality
 * tests build objects with constructors and need no mapper.
 */
package com.telralix.clm.dto.model;

import com.telralix.clm.dto.model.looker.EmbedCookielessSessionAcquire;
import com.telralix.clm.dto.model.looker.EmbedCookielessSessionGenerateTokens;
import com.telralix.clm.dto.model.looker.EmbedCookielessSessionGenerateTokensResponse;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationStatus;
import com.telralix.clm.dto.model.policy.PolicyEvaluationSubStatus;
import com.telralix.clm.dto.model.remediation.RemediationOptions;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.clm.dto.model.repository.RepositoryType;

import org.junit.jupiter.api.Test;

import zz.com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtoJsonTest {

    /**
     * The mapper keeps Jackson's defaults, so any tolerance of unknown keys or any snake-case
     * naming the tests rely on must come from the DTO classes themselves.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void repositoryBindsTypeByNameIgnoresUnknownKeysAndLeavesNullsOut() throws Exception {
        // The extra newerKey must not fail the read, and the string proxy binds to the enum
        // constant of the same name.
        RepositoryDTO repository = mapper.readValue(
                "{\"name\":\"npm-proxy\",\"type\":\"proxy\",\"auditEnabled\":true,\"newerKey\":1}", RepositoryDTO.class);

        assertEquals(RepositoryType.proxy, repository.type);
        assertTrue(repository.auditEnabled);
        // quarantineEnabled is absent from the input yet reads false.
        assertFalse(repository.quarantineEnabled);
        // An exact string check: newerKey is gone, the unset flags are written as false, and the
        // key order is fixed, so reordering or adding written members in the DTO breaks this
        // assertion.
        assertEquals("{\"name\":\"npm-proxy\",\"type\":\"proxy\",\"auditEnabled\":true,\"quarantineEnabled\":false,"
                        + "\"policyCompliantComponentSelectionEnabled\":false,\"namespaceConfusionProtectionEnabled\":false}",
                mapper.writeValueAsString(repository));
    }

    @Test
    void lookerTokensUseSnakeCaseKeysInAndOut() throws Exception {
        // Every TTL is distinct (30, 60, 90, 120), so a key bound to the wrong field shows up in
        // the round trip.
        String acquireJson = "{\"authentication_token\":\"a\",\"authentication_token_ttl\":30,"
                + "\"navigation_token\":\"n\",\"navigation_token_ttl\":60,\"api_token\":\"p\",\"api_token_ttl\":90,"
                + "\"session_reference_token\":\"s\",\"session_reference_token_ttl\":120}";
        String responseJson = "{\"navigation_token\":\"n\",\"api_token\":\"p\",\"session_reference_token\":\"s\","
                + "\"navigation_token_ttl\":60,\"api_token_ttl\":90,\"session_reference_token_ttl\":120}";

        EmbedCookielessSessionAcquire acquire = mapper.readValue(acquireJson, EmbedCookielessSessionAcquire.class);
        EmbedCookielessSessionGenerateTokensResponse response =
                mapper.readValue(responseJson, EmbedCookielessSessionGenerateTokensResponse.class);

        assertEquals(120, acquire.getSessionReferenceTokenTtl());
        // Comparing parsed trees ignores key order, so only the snake-case names and the values
        // must survive.
        assertEquals(mapper.readTree(acquireJson), mapper.readTree(mapper.writeValueAsString(acquire)));
        assertEquals(mapper.readTree(responseJson), mapper.readTree(mapper.writeValueAsString(response)));
        // The constructor takes each token followed by its TTL, in the order navigation, api,
        // session reference.
        assertEquals(new EmbedCookielessSessionGenerateTokensResponse("n", 60, "p", 90, "s", 120), response);
    }

    @Test
    void lookerTokenEqualityCountsTtlsAndClass() {
        EmbedCookielessSessionGenerateTokensResponse response =
                new EmbedCookielessSessionGenerateTokensResponse("n", 60, "p", 90, "s", 120);
        EmbedCookielessSessionGenerateTokens tokens = new EmbedCookielessSessionGenerateTokens("n", "p", "s");

        // Only the last TTL differs, 120 against 121, so equals must compare the TTL fields too.
        assertNotEquals(new EmbedCookielessSessionGenerateTokensResponse("n", 60, "p", 90, "s", 121), response);
        // Checked in both directions: the response and the plain tokens object share token values
        // but must never be equal, so equality also depends on the class.
        assertNotEquals(tokens, response);
        assertNotEquals(response, tokens);
        assertEquals(new EmbedCookielessSessionGenerateTokens("n", "p", "s"), tokens);
        assertEquals(new EmbedCookielessSessionGenerateTokens("n", "p", "s").hashCode(), tokens.hashCode());
        // Acquire objects that differ only in the final TTL, 4 against 5, are unequal as well.
        assertNotEquals(new EmbedCookielessSessionAcquire("a", 1, "n", 2, "p", 3, "s", 4),
                new EmbedCookielessSessionAcquire("a", 1, "n", 2, "p", 3, "s", 5));
    }

    @Test
    void remediationOptionsCarryVersionChangesAndAGoldenSuggestion() throws Exception {
        // The first version change carries a nested empty component; the expected output writes
        // its data as {}, so that component is not kept.
        String json = "{\"versionChanges\":[{\"type\":\"next-no-violations\",\"data\":{\"component\":{}}}],"
                + "\"suggestedVersionChange\":{\"type\":\"next-no-violations\",\"data\":{},\"isGolden\":true}}";

        RemediationOptions options = mapper.readValue(json, RemediationOptions.class);

        assertEquals("next-no-violations", options.getVersionChanges().get(0).getType());
        assertTrue(options.getSuggestedVersionChange().getIsGolden());
        assertEquals("{\"versionChanges\":[{\"type\":\"next-no-violations\",\"data\":{}}],"
                        + "\"suggestedVersionChange\":{\"type\":\"next-no-violations\",\"data\":{},\"isGolden\":true}}",
                mapper.writeValueAsString(options));
        // A fresh instance writes an empty versionChanges list but no suggestedVersionChange key,
        // so the list starts non-null and the unset suggestion is left out.
        assertEquals("{\"versionChanges\":[]}", mapper.writeValueAsString(new RemediationOptions()));
    }

    @Test
    void pollingResultCarriesOneStep() throws Exception {
        // reason and result are explicit nulls here; the tree comparison below requires this DTO
        // to write them back as nulls rather than drop them.
        String json = "{\"status\":\"PENDING\",\"subStatus\":\"QUEUED\",\"reason\":null,\"result\":null,"
                + "\"scanReceipt\":{},\"nextPollingIntervalInSeconds\":5}";

        PolicyEvaluationPollingResult result = mapper.readValue(json, PolicyEvaluationPollingResult.class);

        assertEquals(PolicyEvaluationStatus.PENDING, result.getStatus());
        assertEquals(PolicyEvaluationSubStatus.QUEUED, result.getSubStatus());
        assertEquals(5, result.getNextPollingIntervalInSeconds());
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(result)));
    }
}
