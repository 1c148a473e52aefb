/*
 * A mutable bean for one poll of a policy evaluation. It holds the status and sub-status, a reason
 * string, the evaluation result, a scan receipt, and the interval to wait before the next poll.
 * Each field is set independently through its setter and none is required, so any object field may
 * be null.
 */
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.ScanReceipt;

public class PolicyEvaluationPollingResult {

    private PolicyEvaluationStatus status;
    private PolicyEvaluationSubStatus subStatus;
    private String reason;
    private PolicyEvaluationResult result;
    private ScanReceipt scanReceipt;
    /**
     * This is a primitive int, so it reads 0 when it has never been set rather than null.
     */
    private int nextPollingIntervalInSeconds;

    public PolicyEvaluationStatus getStatus() {
        return status;
    }

    public void setStatus(PolicyEvaluationStatus status) {
        this.status = status;
    }

    public PolicyEvaluationSubStatus getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(PolicyEvaluationSubStatus subStatus) {
        this.subStatus = subStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public PolicyEvaluationResult getResult() {
        return result;
    }

    public void setResult(PolicyEvaluationResult result) {
        this.result = result;
    }

    public ScanReceipt getScanReceipt() {
        return scanReceipt;
    }

    public void setScanReceipt(ScanReceipt scanReceipt) {
        this.scanReceipt = scanReceipt;
    }

    public int getNextPollingIntervalInSeconds() {
        return nextPollingIntervalInSeconds;
    }

    public void setNextPollingIntervalInSeconds(int nextPollingIntervalInSeconds) {
        this.nextPollingIntervalInSeconds = nextPollingIntervalInSeconds;
    }
}
