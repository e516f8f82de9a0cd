package com.dalmeria.piratecat.billing.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingError (an error code, plus a
 * message to go with the code).
 */
public class IabException extends Exception {
    /**
     * Holds the code and message the exception was built from; getMessage() returns the same
     * message.
     */
    BillingError status;

    public IabException(int response, String message) {
        this(new BillingError(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingError(response, message), cause);
    }
    public IabException(BillingError s) {
        this (s, null);
    }
    /**
     * Every other constructor funnels here; cause may be null.
     */
    public IabException(BillingError s, Exception cause) {
        super(s.getMessage(), cause);
        status = s;
    }

    public BillingError getStatus() {
        return status;
    }
}
