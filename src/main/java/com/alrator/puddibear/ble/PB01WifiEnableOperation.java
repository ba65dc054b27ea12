/*
 * Carries out a single request to turn something on through Port, then reports one result to the
 * Listener tagged with the operation id and a sequence number from the coordinator. start()
 * finishes at once if the thing is already on or the enable call fails; otherwise it sets a
 * 15-second deadline, and the caller must keep calling poll(), which never reschedules itself,
 * until the state reads as on or the deadline passes. Every entry point returns early unless the
 * coordinator still owns this operation, so calls made after it is superseded do nothing.
 */
package com.alrator.puddibear.ble;

public final class PB01WifiEnableOperation {
    public interface Port {
        boolean enabled() throws Exception;
        boolean enable() throws Exception;
        long now();
    }
    public interface Listener {
        void finished(long operationId, long nextSequence, String error);
    }

    private final PB01WifiOperationCoordinator owner;
    private final PB01WifiOperationCoordinator.Operation operation;
    private final Port port;
    private final Listener listener;
    private long deadline;

    public PB01WifiEnableOperation(PB01WifiOperationCoordinator owner,
            PB01WifiOperationCoordinator.Operation operation, Port port, Listener listener) {
        this.owner = owner;
        this.operation = operation;
        this.port = port;
        this.listener = listener;
    }

    public boolean active() { return owner.owns(operation); }
    public void start() {
        if (!active()) return;
        // Deadline comes from the port's clock: if now() is 1000, a poll at 16000 that still reads
        // off finishes with enable_timeout.
        deadline = port.now() + 15000L;
        try {
            if (port.enabled()) { finish(""); return; }
            if (!port.enable()) { finish("enable_failed"); return; }
            poll();
        } catch (SecurityException exc) { finish("permission_denied"); }
        catch (Exception exc) { finish("enable_failed"); }
    }

    public void poll() {
        if (!active()) return;
        try {
            if (port.enabled()) finish("");
            else if (port.now() >= deadline) finish("enable_timeout");
        } catch (Exception exc) { finish("read_failed"); }
    }

    private void finish(String error) {
        if (!active()) return;
        // Takes the sequence while the operation is still owned, then releases it, then notifies;
        // an empty error string means success.
        long sequence = owner.nextSequence(operation);
        owner.finish(operation);
        listener.finished(operation.id, sequence, error);
    }
}
