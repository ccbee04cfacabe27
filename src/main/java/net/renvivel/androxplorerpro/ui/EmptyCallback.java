/*
 * Callback run when a refreshed list turns out to hold no entries.
 */
package net.renvivel.androxplorerpro.ui;

public interface EmptyCallback
{
    public void onEmpty();
}
