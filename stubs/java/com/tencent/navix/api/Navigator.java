// Stand-in for the Tencent navigation SDK: Navigator, what every navigator offers (view binding,
// observers, guidance start and stop, the speech player, locations).
package com.tencent.navix.api;

import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.location.LocationApi;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.api.tts.NavigatorTTSPlayer;

public interface Navigator {
    void bindView(NavigatorLayerRoot layerRoot);

    boolean registerObserver(BaseNavigatorObserver observer);

    void startNavigation(String routeId);

    void stopNavigation();

    void setTTSPlayer(NavigatorTTSPlayer player);

    LocationApi locationApi();
}
