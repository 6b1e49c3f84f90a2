/*
 * Stand-in for the channel's sign-in/billing SDK application class (not rebuilt here): a plain
 * Application subclass, so that XgameApplication starts as Android starts it.
 */
package com.baidu.gamesdk;

import android.app.Application;

public class BDGameApplication extends Application {
}
