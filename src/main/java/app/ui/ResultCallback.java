/*
 * A single-method callback that receives a loaded result as an untyped object.
 */
package app.ui;

public interface ResultCallback { void accept(Object result); }
