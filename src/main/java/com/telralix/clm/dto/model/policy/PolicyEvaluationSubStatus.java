package com.telralix.clm.dto.model.policy;

/**
 * The step a pending policy evaluation is at.
 */
public enum PolicyEvaluationSubStatus {
    /**
     * Not started yet; RUNNING once it has.
     */
    QUEUED,
    RUNNING
}
