/*
 * Server types that PlatformDetector can report.
 */
package org.evromex.mituvamenu;

public enum PlatformType {
	SPIGOT,
	PAPER,
	FOLIA
}
