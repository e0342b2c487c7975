// Stand-in for the game's native engine: NativeActivity.onCreate loads the engine's native
// library, which is not part of this project and can't load under Robolectric. This shadow runs
// Activity.onCreate in its place; the tests play the engine's part by calling MessageToJava and
// displayExitMessage. Registered in src/test/resources/robolectric.properties.
package com.RensaTec.TheWesterner;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	@RealObject
	NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// The shadow skips NativeActivity's own onCreate, which on Android also takes over the
		// window's surface and input queue. Here the window keeps normal view handling.
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {

		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
