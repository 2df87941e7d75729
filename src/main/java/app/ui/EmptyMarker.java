package app.ui;

/**
 * Declares no members; implementing it adds no behavior.
 */
public interface EmptyMarker {} // Marker interface
