package com.solvidor.lib.slidingmenu.app;

import android.preference.PreferenceActivity;

/**
 * An empty PreferenceActivity subclass that adds no members or behaviour.
 */
public class SlidingPreferenceActivity extends PreferenceActivity {

}
