package net.renvivel.androxplorerbase.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file operation shown in the progress manager: copy, move, delete, compress, extract... It is
 * pending from its creation until it is started; its reports collect what went wrong.
 */
public abstract class ProgressItem implements ProgressHolder {
    /**
     * Shared by all subclasses; atomic so items made on different threads still get distinct ids,
     * starting at 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /**
     * Assigned once at construction and never changed.
     */
    private final long item = NEXT_ID.getAndIncrement();
    protected String source;
    protected String destination;
    /**
     * True from creation; isPending reports it.
     */
    protected boolean pending = true;
    /**
     * Raw list; getReports hands out this same list, not a copy.
     */
    protected final List reports = new ArrayList();

    @Override
    public long getItem() {
        return item;
    }

    /** The folder the operation takes its items from. */
    public String getSource() {
        return source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /** True until the operation is started. */
    public boolean isPending() {
        return pending;
    }

    /** Runs the operation. */
    public abstract void start();

    /** The kind of operation as shown to the user. */
    public abstract String getProgressTypeString();

    /** The reports of the operation, oldest first. */
    public List getReports() {
        return reports;
    }
}
