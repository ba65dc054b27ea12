package com.alrator.puddibear.ble;

import java.nio.charset.StandardCharsets;

/**
 * One at-most-once owned Wi-Fi exchange.
 */
public final class PB01WifiConnection {
    /** Platform inputs supplied by the Android connector. */
    public interface Port {
        long now();
        Network current() throws Exception;
        int connect(String ssid, String security, String password) throws Exception;
        boolean restore(int networkId) throws Exception;
    }

    /** Latest-state snapshot emitted to the payload owner. */
    public interface Listener { void changed(State state); }
    /** Immutable association snapshot. */
    public static final class Network {
        public final int id;
        public final String ssid;
        public final boolean associated;
        public final boolean hasIp;

        public Network(int id, String ssid, boolean associated, boolean hasIp) {
            this.id = id;
            this.ssid = ssid == null ? "" : ssid;
            this.associated = associated;
            this.hasIp = hasIp;
        }
    }

    /** Immutable, latest-state projection for payload bridges. */
    public static final class State {
        public final long id;
        public final long sequence;
        public final String phase;
        public final String target;
        public final String previous;
        public final String error;
        public final String restoration;
        public final String restoreError;
        public final boolean busy;

        State(long id, long sequence, String phase, String target, String previous, String error, String restoration,
                String restoreError, boolean busy) {
            this.id = id; this.sequence = sequence; this.phase = phase; this.target = target; this.previous = previous;
            this.error = error; this.restoration = restoration; this.restoreError = restoreError; this.busy = busy;
        }
    }

    private final PB01WifiOperationCoordinator owner;
    private final PB01WifiOperationCoordinator.Operation operation;
    private final Port port;
    private final Listener listener;
    private final String target;
    private final boolean autoRestore;
    private final long timeout;
    private long deadline;
    private int targetId = -1;
    private Network previous;
    private String phase = "connecting";
    private String error = "";
    private String restoration = "not_attempted";
    private String restoreError = "";
    private boolean started;
    private boolean ended;

    public PB01WifiConnection(PB01WifiOperationCoordinator owner, PB01WifiOperationCoordinator.Operation operation,
            Port port, Listener listener, String target, boolean autoRestore, long timeout) {
        this.owner = owner;
        this.operation = operation;
        this.port = port;
        this.listener = listener;
        this.target = target;
        this.autoRestore = autoRestore;
        this.timeout = timeout;
    }

    /** Validates SSID, security type and password without touching a platform. */
    public static String validate(String ssid, String security, String password) {
        if (ssid == null || ssid.isEmpty() || ssid.indexOf('\u0000') >= 0
                || ssid.getBytes(StandardCharsets.UTF_8).length > 32)
            return "ssid_invalid";
        if (!"open".equals(security) && !"wpa_psk".equals(security)) return "security_unsupported";
        if ("open".equals(security)) return password == null || password.isEmpty() ? "" : "password_invalid";
        if (password == null) return "password_invalid";
        if (password.length() == 64) return password.matches("[0-9a-fA-F]{64}") ? "" : "password_invalid";
        if (password.length() < 8 || password.length() > 63) return "password_invalid";
        for (int i = 0; i < password.length(); i++)
            if (password.charAt(i) < 32 || password.charAt(i) > 126) return "password_invalid";
        return "";
    }

    /** Validates the target and either connects or reports immediate failure. */
    public void start(String security, String password) {
        if (!active() || started) return;
        started = true;
        String invalid = validate(target, security, password);
        if (!invalid.isEmpty()) { error = invalid; finish(false); return; }
        deadline = port.now() + timeout;
        try {
            Network before = port.current();
            previous = before.associated && before.id >= 0 ? before : null;
            if (matches(before, target)) { finish(true); return; }
            targetId = port.connect(target, security, password);
            if (targetId < 0) fail("connect_failed"); else { publish(); poll(); }
        } catch (SecurityException ignored) {
            fail("permission_denied");
        } catch (Exception ignored) {
            fail("connect_failed");
        }
    }

    /** Returns whether this operation still owns the global radio claim. */
    public boolean active() { return !ended && owner.owns(operation); }

    /** Calculates the next bounded observation delay. */
    public long nextPollDelay(long cadence) {
        return Math.min(cadence, Math.max(1L, deadline - port.now()));
    }

    /** Cancels only still-owned work. */
    public void cancel() { if (active()) { ended = true; owner.finish(operation); } }
    /** Returns the network associated before the attempt, when one existed. */
    public Network previous() { return previous; }

    /** Checks for target completion, target deadline, or restore resolution. */
    public void poll() {
        if (!active()) return;
        try {
            Network now = port.current();
            if ("restoring".equals(phase)) {
                if (previous != null && now.id == previous.id && matches(now, previous.ssid)) {
                    restoration = "restored";
                    finish(false);
                } else if (port.now() >= deadline) {
                    restoration = "timeout";
                    restoreError = "restore_timeout";
                    finish(false);
                }
            } else if (matches(now, target)) {
                finish(true);
            } else if (port.now() >= deadline) {
                fail("connect_timeout");
            }
        } catch (Exception ignored) {
            if ("restoring".equals(phase)) { restoration = "failed"; restoreError = "read_failed"; finish(false); }
            else fail("read_failed");
        }
    }

    /** Converts only a same-target supplicant rejection into immediate failure. */
    public void authenticationFailed() {
        if (!active() || !"connecting".equals(phase)) return;
        try {
            Network now = port.current();
            if (!now.hasIp && now.id == targetId && target.equals(now.ssid)) fail("auth_failed");
        } catch (Exception ignored) {}
    }

    private boolean matches(Network network, String ssid) {
        return network.associated && network.hasIp && ssid.equals(network.ssid);
    }

    private void fail(String code) {
        if (!active() || !"connecting".equals(phase)) return;
        error = code;
        if (!autoRestore || previous == null) {
            restoration = previous == null ? "no_previous" : "not_attempted";
            finish(false);
            return;
        }
        phase = "restoring";
        restoration = "pending";
        deadline = port.now() + timeout;
        publish();
        try {
            if (port.restore(previous.id)) poll();
            else { restoration = "failed"; restoreError = "restore_failed"; finish(false); }
        } catch (Exception ignored) {
            restoration = "failed";
            restoreError = "restore_failed";
            finish(false);
        }
    }

    private void finish(boolean connected) {
        if (!active()) return;
        phase = connected ? "connected" : "failed";
        ended = true;
        long nextSequence = owner.nextSequence(operation);
        owner.finish(operation);
        listener.changed(state(nextSequence, false));
    }

    private void publish() { if (active()) listener.changed(state(owner.nextSequence(operation), true)); }
    private State state(long sequence, boolean busy) {
        return new State(operation.id, sequence, phase, target, previous == null ? "" : previous.ssid,
                error, restoration, restoreError, busy);
    }
}
