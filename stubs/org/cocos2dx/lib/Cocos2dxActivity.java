/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not served by any registry and
 * is not rebuilt here). It is a plain Activity that keeps the running activity for the static
 * getContext(), the only member the project calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
