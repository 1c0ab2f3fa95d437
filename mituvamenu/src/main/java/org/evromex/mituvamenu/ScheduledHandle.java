/*
 * A one-method handle for scheduled work, so a lambda can supply cancel.
 */
package org.evromex.mituvamenu;

@FunctionalInterface
public interface ScheduledHandle {
    void cancel();
}
