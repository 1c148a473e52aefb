package com.telralix.clm.dto.model.policy;

/**
 * State of a policy evaluation as one polling step reports it.
 */
public enum PolicyEvaluationStatus {
    /**
     * Not done yet; poll again after the interval.
     */
    PENDING,
    /**
     * Done; the result is there.
     */
    COMPLETED,
    /**
     * Ended without a result; the reason says why.
     */
    FAILED
}
