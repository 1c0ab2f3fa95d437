/*
 * ActionDispatcher closes the menu after the item's actions only for ALWAYS, and only if the same
 * session is still open.
 */
package org.evromex.mituvamenu;

public enum ClosePolicy {
    ALWAYS,
    NEVER
}
