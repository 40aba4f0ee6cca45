/*
 * Maps a billing method name to a constant by its exact constant name, such as "PAYPAL". Null or
 * unknown input gives NOT_FOUND.
 */
package com.ralrino.service.transcribe;

public enum BillingType {

    AUTHORIZE("authorize"),
    PAYPAL("paypal"),
    NOT_FOUND("");

    private String type;

    private BillingType(String type) { this.type = type; }

    public static BillingType parse(String state) {
        try {
            return BillingType.valueOf(state);
        } catch (Throwable e) {
            return NOT_FOUND;
        }
    }

    public String getType() {
        return type;
    }
}
