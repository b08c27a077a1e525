/*
 * Runs a task off the UI thread and hands the outcome back to it. When its token still equals
 * host.requestId, it calls the task and wraps either the result together with the callback, or the
 * thrown exception together with reportErrors, in a ViewUpdateTask posted through
 * activity.runOnUiThread. A stale token skips the task completely.
 */
package app.eq;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import app.callback.BackgroundAction;
import app.callback.BackgroundTask;
import app.callback.ViewUpdateTask;

/// Runs a background call and posts its result or failure to the UI thread
/// while the request is still the current one.
public final class BackgroundCallRunnable implements Runnable {
    public final EqController host;
    public final int requestToken;
    public final Callable task;
    public final Consumer callback;
    public final boolean reportErrors;

    public BackgroundCallRunnable(EqController host, int requestToken, Callable task,
                                  Consumer callback, boolean reportErrors) {
        this.host = host;
        this.requestToken = requestToken;
        this.task = task;
        this.callback = callback;
        this.reportErrors = reportErrors;
    }

    @Override
    public final void run() {
        // The token is compared once, before the call; the same token is passed on to
        // ViewUpdateTask along with the action.
        if (requestToken == host.requestId) {
            try {
                Object value = task.call();
                BackgroundTask action = new BackgroundTask(callback, value, 5);
                ViewUpdateTask update = new ViewUpdateTask(host, requestToken, action, 5);
                host.activity.runOnUiThread(update);
            } catch (Exception failure) {
                BackgroundAction errorTask = new BackgroundAction(host, failure, reportErrors, 2);
                ViewUpdateTask update = new ViewUpdateTask(host, requestToken, errorTask, 5);
                host.activity.runOnUiThread(update);
            }
        }
    }
}
