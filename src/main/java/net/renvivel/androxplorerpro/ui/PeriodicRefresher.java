/*
 * Runnable that refreshes the progress fragment and posts itself again 1.5 s later, looping until
 * it is removed from the handler.
 */
package net.renvivel.androxplorerpro.ui;

class PeriodicRefresher implements Runnable
{
    final ProgressManagerFragment fragment;


    PeriodicRefresher(ProgressManagerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        fragment.refresh();
        fragment.handler.postDelayed(this, 1500);
    }

}
