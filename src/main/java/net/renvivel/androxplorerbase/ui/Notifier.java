package net.renvivel.androxplorerbase.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages as toasts, from any thread.
 */
public class Notifier {
    private final Context context;
    private final Handler handler;

    private Notifier(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** A notifier for the context, or null without one. */
    public static Notifier from(Context context) {
        return context == null ? null : new Notifier(context);
    }

    /** duration: 0 short (Toast.LENGTH_SHORT), 1 long (Toast.LENGTH_LONG). */
    public void show(final String message, final int duration) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            handler.post(toast);
        }
    }
}
