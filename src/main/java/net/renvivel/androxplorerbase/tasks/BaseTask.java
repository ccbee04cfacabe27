package net.renvivel.androxplorerbase.tasks;

import android.os.AsyncTask;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Base of the asynchronous tasks: doInBackground runs on a worker thread of the pool, so tasks run
 * side by side; onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main
 * looper.
 */
public abstract class BaseTask<P, Q, R> extends AsyncTask<P, Q, R> {

    /** Runs the task with no arguments. */
    public void start() {
        executeTask();
    }

    /** Runs the task with the arguments. */
    @SafeVarargs
    public final void executeTask(P... params) {
        if (params == null || params.length == 0) {
            // With no arguments, start() passes an Object[], since P is erased; a subclass
            // doInBackground(String...) would then fail on the cast, so a typed empty array is
            // built.
            params = noParams();
        }
        // The pool executor, not execute(), so tasks do not wait for each other.
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /** An empty array of the parameter type that doInBackground declares (Void for Object). */
    @SuppressWarnings("unchecked")
    private P[] noParams() {
        // Walks from the subclass upward, skipping bridge methods, to find the declared parameter
        // type.
        for (Class<?> c = getClass(); c != BaseTask.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("doInBackground") && !m.isBridge()
                        && m.getParameterTypes().length == 1) {
                    Class<?> type = m.getParameterTypes()[0].getComponentType();
                    // raw tasks declare Object... and read the missing arguments as Void[]
                    return (P[]) Array.newInstance(type == Object.class ? Void.class : type, 0);
                }
            }
        }
        return (P[]) new Void[0];
    }
}
