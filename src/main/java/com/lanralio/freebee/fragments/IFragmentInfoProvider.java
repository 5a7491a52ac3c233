/*
 * Defines the keys a fragment may put in the info map it hands to its host, plus the callback that
 * returns that map. Keys are negative ints; the fragments here fill only INFO_TITLE_TEXT, with a
 * string resource id.
 */
package com.lanralio.freebee.fragments;

import java.util.HashMap;

public interface IFragmentInfoProvider {

	public static final int INFO_TITLE_TEXT = -1;
	public static final int INFO_POPUP_TOOL_BAR_COLOR = -2;
	public static final int INFO_EXPAND_BUTTON_TEXT = -3;
	public static final int INFO_POPUP_TITLE_TEXT = -4;
	public static final int INFO_POPUP_TITLE_COLOR = -5;
	public static final int INFO_EXPAND_BUTTON_COLOR = -6;
	public static final int OBJ_POPUP_FRAGMENT = -7;

	public HashMap<Integer, Object> onAttachGetInfo();
}
