/*
 * Contract for fragments that supply their own title, tag, tab icons and right-hand menu items,
 * plus an updateFragment hook for refreshing their content. The three constants are tag strings
 * for the contact, conversation and more sections.
 */
package com.privalio.ui.base.fragment;

import android.graphics.drawable.Drawable;

import com.privalio.ui.customize.RightMenuItem;

import java.util.ArrayList;

public abstract class ParentFragment extends FragmentBase {

	public static final String FRAGMENT_CONTACT_TAG = "Contact";
	public static final String FRAGMENT_CONVERSATION_TAG = "Conversation";
	public static final String FRAGMENT_MORE_TAG = "More";
	
	/**
	 * Returns -1 unless a subclass overrides it.
	 */
	public int getRightMenuIcon() {
		return -1;
	}
	
	public abstract String getFragmentTitle();

	public abstract String getFragmentTag();
	
	public abstract Drawable getIconDrawableSelector();
	
	public abstract Drawable getDrawableIcon();
	
	public abstract Drawable getPressDrawableIcon();
	
	public abstract ArrayList<RightMenuItem> getMenuItemList();
	
	public abstract void updateFragment();
	
}
