// Stand-in for the Tencent navigation SDK: SimpleNavigatorDriveObserver, a driving observer with
// empty handlers, for callers to override the ones they need.
package com.tencent.navix.api.observer;

public class SimpleNavigatorDriveObserver implements BaseNavigatorObserver {
    public void onWillArriveDestination() {
    }

    @Override
    public void onDidStopNavigation() {
    }
}
