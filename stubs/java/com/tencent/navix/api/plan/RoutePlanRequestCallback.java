// Stand-in for the Tencent navigation SDK: RoutePlanRequestCallback, the answer to a route search:
// the plan, and an error when the search failed.
package com.tencent.navix.api.plan;

import com.tencent.navix.api.model.NavError;

public interface RoutePlanRequestCallback<T> {
    void onResultCallback(T plan, NavError error);
}
