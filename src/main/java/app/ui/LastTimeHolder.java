/*
 * Holds one timestamp. The no-arg constructor starts it at Long.MIN_VALUE; the int constructor
 * leaves it at 0.
 */
package app.ui;

public final class LastTimeHolder {
    public long lastTime;

    public LastTimeHolder() {
        lastTime = Long.MIN_VALUE;
    }

    public c.u_2 createTicket() { return new c.u_2(this); }

    public LastTimeHolder(int i) {}
}
