/*
 * Wraps a Context with a scope name and answers getApplicationContext with itself, so callers keep
 * this wrapper.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;

public final class ScopedContext extends ContextWrapper {
    public final String scopeName;

    public ScopedContext(Context base, String scopeName) {
        super(base);
        this.scopeName = scopeName;
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
