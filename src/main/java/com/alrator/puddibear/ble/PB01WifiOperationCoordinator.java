/*
 * Lets only one Wi-Fi operation run at a time through the single shared instance. acquire hands
 * out a token only while none is held; later calls check that token by identity, and finish
 * releases it. Every method synchronizes on the instance, so each check and its update happen
 * together.
 */
package com.alrator.puddibear.ble;

public final class PB01WifiOperationCoordinator
{
    public static final PB01WifiOperationCoordinator SHARED =
        new PB01WifiOperationCoordinator();

    private Operation current;
    /**
     * Incremented on each successful acquire, so every token gets a distinct generation even when
     * source and id repeat.
     */
    private long generation;

    public synchronized Operation acquire(final String source,
                                          final long id)
    {
        if (current != null || source == null || source.isEmpty())
            return null;
        current = new Operation(source, id, ++generation);
        return current;
    }

    public synchronized boolean owns(final Operation operation)
    {
        return operation != null && current == operation;
    }

    public synchronized boolean busy()
    {
        return current != null;
    }

    public synchronized long nextSequence(final Operation operation)
    {
        // A token that does not own the operation gets 0; the owner gets 1, 2, 3 and so on from
        // its own counter.
        if (!owns(operation))
            return 0;
        return ++operation.sequence;
    }

    public synchronized boolean finish(final Operation operation)
    {
        if (!owns(operation))
            return false;
        current = null;
        return true;
    }

    public static final class Operation
    {
        public final String source;
        public final long id;
        public final long generation;
        private long sequence;

        private Operation(final String source,
                          final long id,
                          final long generation)
        {
            this.source = source;
            this.id = id;
            this.generation = generation;
        }
    }
}
