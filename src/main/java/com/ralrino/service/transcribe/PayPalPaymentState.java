/*
 * Maps a PayPal payment state name to a constant. The match is on the exact constant name, such as
 * "APPROVED", not on the lowercase string. Null or unknown input gives NOT_FOUND.
 */
package com.ralrino.service.transcribe;

public enum PayPalPaymentState {

    CREATED("created"),
    APPROVED("approved"),
    FAILED("failed"),
    INVALID("invalid"),
    NOT_FOUND("");

    private String state;

    private PayPalPaymentState(String state) { this.state = state; }

    public static PayPalPaymentState parse(String state) {
        try {
            return PayPalPaymentState.valueOf(state);
        } catch (Throwable e) {
            return NOT_FOUND;
        }
    }

    public String getState() {
        return state;
    }
}
