/*
 * Base fragment that sends debug and error log lines tagged with the concrete subclass's simple
 * name, and logs each overridden lifecycle callback with a "[Lifecycle]" prefix. It stores the
 * Activity passed to onAttach as its Context, so getContext returns null until the fragment has
 * been attached.
 */
package com.privalio.ui.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import io.bravitra.starfish.common.log.Logger;

public abstract class FragmentBase extends Fragment {

	/**
	 * Set in onAttach. Nothing here clears it on detach.
	 */
	private Context context;

	protected void log(String message) {
		Logger.d(getClass().getSimpleName(), message);
	}
	
	protected void error(String message) {
		Logger.e(getClass().getSimpleName(), message);
	}

	private void logFragmentLifecycle(String message) {
		// getClass() gives the runtime subclass, so each concrete fragment logs under its own tag.
		Logger.d(FragmentBase.this.getClass().getSimpleName(),
				"[Lifecycle] " + message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logFragmentLifecycle("onCreate()");
	}

	@Override
	public void onResume() {
		super.onResume();
		logFragmentLifecycle("onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		logFragmentLifecycle("onPause()");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity;
		logFragmentLifecycle("onAttach()");
	}
	
	/**
	 * Returns the activity stored in onAttach instead of asking the host.
	 */
	public Context getContext(){
		return context;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		logFragmentLifecycle("onViewCreated()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logFragmentLifecycle("onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logFragmentLifecycle("onDestroy()");
	}
}
