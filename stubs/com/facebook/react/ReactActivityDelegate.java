// Stand-in for React Native's ReactActivityDelegate: onCreate loads the main component, which starts
// the application's ReactHost.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    // A null name throws here; React Native's onCreate just skips loading.
    if (appKey == null) throw new IllegalStateException("No main component to load");
    ((ReactApplication) mActivity.getApplication()).getReactHost().start();
  }
}
