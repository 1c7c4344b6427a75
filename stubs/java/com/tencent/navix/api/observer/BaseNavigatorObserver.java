// Stand-in for the Tencent navigation SDK: BaseNavigatorObserver, the navigation events a
// registered observer hears.
package com.tencent.navix.api.observer;

public interface BaseNavigatorObserver {
    void onDidStopNavigation();
}
