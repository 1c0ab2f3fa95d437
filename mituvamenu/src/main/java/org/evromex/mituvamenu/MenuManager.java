/*
 * Empty class marked for removal; its private constructor prevents any instance.
 */
package org.evromex.mituvamenu;

@Deprecated(forRemoval = true)
public final class MenuManager {
	private MenuManager() {
	}
}
