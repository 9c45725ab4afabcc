package com.pelsafen.weather.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ActionMenuItemView;

/**
 * Toolbar button of a menu item. An item shown "withText" shows its title beside its icon on any
 * screen width, where AppCompat's button does so only on wide screens. The app's
 * res/layout/abc_action_menu_item_layout.xml, which replaces AppCompat's layout of that name, uses it.
 */
@SuppressLint("RestrictedApi")
public class TitledActionItemView extends ActionMenuItemView {

	public TitledActionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setExpandedFormat(true);
	}
}
