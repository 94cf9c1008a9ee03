/*
 * Mutable result of a transfer: one of the three status codes, plus an optional exception that
 * stays null when the one-argument constructor is used.
 */
package com.prirenex.prirenex.logic;

public class TransferStatus {
    public static int STATUS_FAILED = 1;
    public static int STATUS_FAILED_WITH_EXCEPTION = 2;
    public static int STATUS_SUCCESS = 3;

    private Exception reason;
    private int status;

    public TransferStatus(int status, Exception reason) {
        this(status);
        this.reason = reason;
    }

    public TransferStatus(int status) {
        this.status = status;
    }

    public Exception getReason() {
        return reason;
    }

    public void setStatus(int status, Exception reason) {
        setStatus(status);
        this.reason = reason;
    }

    /**
     * Changes only the code; any earlier reason stays in place, while the two-argument form
     * replaces it.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
