/*
 * Holds one static hook, and calling it changes no state.
 */
package com.gartavio.massager;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  /**
   * Returns at once without reading either argument, so nulls are accepted.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
