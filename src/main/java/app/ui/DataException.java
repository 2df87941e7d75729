/*
 * A checked IOException subtype, created with or without a message.
 */
package app.ui;

import java.io.IOException;

public final class DataException extends IOException {
    public DataException() {
    }

    public DataException(String str) {
        super(str);
    }
}
