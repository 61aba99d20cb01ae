/*
 * Empty abstract base over the Sherlock fragment, adding no members.
 */
package com.rallelix.android.weathes.base;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseFragment extends SherlockFragment {
}
