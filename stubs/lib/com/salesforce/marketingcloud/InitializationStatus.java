// Stand-in for the Marketing Cloud SDK's InitializationStatus: the outcome that init() reports to its listener.
package com.salesforce.marketingcloud;

public final class InitializationStatus {

    public enum Status { COMPLETED, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;
    private final Throwable unrecoverableException;

    InitializationStatus(Status status, Throwable unrecoverableException) {
        this.status = status;
        this.unrecoverableException = unrecoverableException;
    }

    public Status status() {
        return status;
    }

    public boolean isUsable() {
        return status != Status.FAILED;
    }

    public Throwable unrecoverableException() {
        return unrecoverableException;
    }

    /** The stand-in does not use Google Play services: always ConnectionResult.SUCCESS (0). */
    public int playServicesStatus() {
        return 0;
    }

    public String playServicesMessage() {
        return null;
    }

    public boolean messagingPermissionError() {
        return false;
    }

    public boolean sslProviderEnablementError() {
        return false;
    }
}
