/*
 * STAND-IN for the Facebook Audience Network SDK, which no registry here serves. No ad server
 * exists here: every load is filled with a plain placeholder and reported through the listener
 * calls that a real fill makes.
 */
package com.facebook.ads;

public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
