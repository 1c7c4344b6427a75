/*
 * Immutable pair of double coordinates used as polygon vertices and test points by the geometry
 * code.
 */
package com.system.point;

/**
 * 地图上的一个点。x、y 的轴序由调用方决定（围栏与待测点须一致，本项目为经度在前）。
 */
public class MapPoint {
    private final double x;
    private final double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
