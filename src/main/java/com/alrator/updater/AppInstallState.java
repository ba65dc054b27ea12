/*
 * Pure predicates over the persisted install status string. They decide whether an install is
 * still underway, whether an installer callback belongs to it, and whether a preparation was
 * orphaned by another process.
 */
package com.alrator.updater;

public final class AppInstallState {
    private AppInstallState() {}

    public static boolean pending(String status) {
        // Any status starting with failed, including failed:interrupted, ends pending, while null
        // counts as pending.
        return !"idle".equals(status) && !"installed".equals(status)
            && !"first_launch".equals(status) && !"confirmation_failed".equals(status)
            && (status == null || !status.startsWith("failed"));
    }

    public static boolean acceptsCallback(int storedSession, int callbackSession, String status) {
        return storedSession >= 0 && storedSession == callbackSession && pending(status);
    }

    public static boolean interruptedBeforeSubmit(String status, boolean submitted, int ownerPid, int currentPid) {
        return "preparing".equals(status) && !submitted && ownerPid > 0 && ownerPid != currentPid;
    }
}
