/*
 * Registers a back-press callback with a window's back dispatcher at default priority.
 */
package app.ui;

public abstract class BackCallbacks {

    public static void registerBackCallback(android.window.OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
        dispatcher.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
