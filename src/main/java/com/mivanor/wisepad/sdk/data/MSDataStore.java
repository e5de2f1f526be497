package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Base of most response types, holding status and error details; it is abstract, so only
 * subclasses are created.
 */
public abstract class MSDataStore implements Serializable {
    /**
     * A Boolean object, not a primitive; it starts false but a caller may store null, and unboxing
     * that null throws NullPointerException.
     */
    private Boolean responseStatus = false;
    private String responseFailedReason = "";
    private String responseSuccessMessage = "";
    private int errorNo = 0;
    private String errorCode = "";
    private String responseCode = "";
    private String exceptionStackTrace = "";

    public MSDataStore() {

    }

    /**
     * @return the responseFailureReason
     */
    public String getResponseFailedReason() {
        // Reads the same field as getResponseFailureReason; the two pairs of accessors are
        // aliases.
        return this.responseFailedReason;
    }

    /**
     * @param responseFailureReason the responseFailureReason to set
     */
    public void setResponseFailedReason(String responseFailureReason) {
        this.responseFailedReason = responseFailureReason;
    }

    /**
     * @return the responseCode
     */
    public String getResponseCode() {
        return this.responseCode;
    }

    /**
     * @param responseCode the responseCode to set
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * The accessor name is spelled Exceptoin; callers must use that spelling.
     */
    public String getExceptoinStackTrace() {
        return exceptionStackTrace;
    }

    public void setExceptoinStackTrace(String exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    /**
     * @return the responseStatus
     */
    public Boolean getResponseStatus() {
        return this.responseStatus;
    }

    /**
     * @param responseStatus the responseStatus to set
     */
    public void setResponseStatus(Boolean responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * @return the responseFailureReason
     */
    public String getResponseFailureReason() {
        return this.responseFailedReason;
    }

    /**
     * @param responseFailureReason the responseFailureReason to set
     */
    public void setResponseFailureReason(String responseFailureReason) {
        // Writes the same field as setResponseFailedReason, so the last call of either one wins.
        this.responseFailedReason = responseFailureReason;
    }

    /**
     * @return the errorNo
     */
    public int getErrorNo() {
        // Starts at 0 whenever no error number has been set.
        return this.errorNo;
    }

    /**
     * @param errorNo the errorNo to set
     */
    public void setErrorNo(int errorNo) {
        this.errorNo = errorNo;
    }

    /**
     * @return the errorCode
     */
    public String getErrorCode() {
        return this.errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the responseSuccessMessage
     */
    public String getResponseSuccessMessage() {
        return this.responseSuccessMessage;
    }

    /**
     * @param responseSuccessMessage the responseSuccessMessage to set
     */
    public void setResponseSuccessMessage(String responseSuccessMessage) {
        this.responseSuccessMessage = responseSuccessMessage;
    }
}
