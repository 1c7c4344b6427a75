// Stand-in for the Tencent navigation SDK: NavRoutePlan, one route search: its start and end (and in
// the real SDK optional plan options, which the app never sets).
package com.tencent.navix.api.model;

public class NavRoutePlan {
    private final NavSearchPoint start;
    private final NavSearchPoint end;

    public NavRoutePlan(NavSearchPoint start, NavSearchPoint end) {
        this.start = start;
        this.end = end;
    }

    /** Options such as truck size; no caller sets any, so there are none. */
    public Object getOptions() {
        return null;
    }

    @Override
    public String toString() {
        return "route " + start + " -> " + end;
    }
}
