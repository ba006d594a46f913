/*
 * Carries the reason text for a failed authentication. The text is set at construction, replaced
 * through setFailedReasion and read back through getFailedReason.
 */
package com.landeto.cedmobile.controller.receivers;

public class OnAuthFailed {
    protected String authFailedReason;
    public OnAuthFailed(String failedReason){
        this.authFailedReason = failedReason;
    }

    public String getFailedReason(){
        return authFailedReason;
    }

    public void setFailedReasion(String failedReason){
        this.authFailedReason = failedReason;
    }
}
