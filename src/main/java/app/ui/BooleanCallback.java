/*
 * Callback contract with a single method that receives one boolean flag.
 */
package app.ui;

public interface BooleanCallback {

    void onChanged(boolean flag);
}
