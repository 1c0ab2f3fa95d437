/*
 * Kinds of value an input action can ask the player for.
 */
package org.evromex.mituvamenu;

public enum InputType {
    STRING,
    INTEGER,
    DECIMAL
}
