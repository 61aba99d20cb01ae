/*
 * Turns a navigation-spinner selection into a view switch on the owning NavMenuActivity. It
 * matches the selected label's text against the four view names, because positions vary with which
 * items the preferences hide.
 */
package com.rallelix.android.weathes;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

class NavSpinnerListener implements IcsAdapterView.OnItemSelectedListener {
	final NavMenuActivity activity;

	NavSpinnerListener(NavMenuActivity navMenuActivity) {
		this.activity = navMenuActivity;
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> adapterView, View view, int position, long id) {
		// Starting from the current code means a label that matches none of the four names leaves
		// the code unchanged.
		int navMenu = activity.navMenu;
		CharSequence selected = (CharSequence) activity.navItems.get(position);

		if (selected.toString().equals(activity.getString(R.string.forecast))) {
			navMenu = 0;
		} else if (selected.toString().equals(activity.getString(R.string.rain))) {
			navMenu = 1;
		} else if (selected.toString().equals(activity.getString(R.string.cloud))) {
			navMenu = 2;
		} else if (selected.toString().equals(activity.getString(R.string.menu_meteogram))) {
			navMenu = 3;
		}

		// Reselecting the current view, including the initial selection made by setupNavSpinner,
		// causes no switch.
		if (activity.navMenu != navMenu) {
			activity.switchNavMenu(navMenu);
		}

	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> adapterView) {

	}
}
