// Stand-in for the Tencent navigation SDK: NavigatorLayerRoot, a view a navigator can be bound to.
package com.tencent.navix.api.layer;

public interface NavigatorLayerRoot {
}
