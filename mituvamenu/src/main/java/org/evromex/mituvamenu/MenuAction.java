package org.evromex.mituvamenu;

/** Action contract implemented by all menu actions. */
public sealed interface MenuAction permits PlayerCommandAction, OpenMenuAction, CloseMenuAction, MessageAction, InputAction {
}
