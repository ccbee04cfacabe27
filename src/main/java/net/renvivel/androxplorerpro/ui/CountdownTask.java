/*
 * Runnable that drives the OpenAsFragment countdown: each run measures uptime since
 * owner.startTime, updates the display, then either closes the owner or reposts itself.
 */
package net.renvivel.androxplorerpro.ui;

import android.os.SystemClock;

import net.renvivel.androxplorerbase.ui.UiUtils;

class CountdownTask implements Runnable {

    final OpenAsFragment owner;

    CountdownTask(final OpenAsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        long millis = SystemClock.uptimeMillis() - owner.startTime;

        owner.updateCountdown(millis);

        // Past 120000 ms (two minutes) it stops; otherwise it runs again in 300 ms.
        if (millis > 120000) {
            owner.stopCountdown();
            if (owner.getShowsDialog()) {
                owner.dismiss();
            } else {
                owner.getActivity().finish();
            }
        } else {
            owner.handler.postDelayed(owner.countdownTask, 300);
        }
    }
}
