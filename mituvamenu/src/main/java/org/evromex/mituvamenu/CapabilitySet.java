/*
 * Immutable record of the platform type and of whether adventure text and a region scheduler are
 * available.
 */
package org.evromex.mituvamenu;

public record CapabilitySet(PlatformType platformType, boolean adventureText, boolean regionScheduler) {
}
