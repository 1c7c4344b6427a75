/*
 * Point-in-polygon test by horizontal ray casting: each edge is first checked for a point lying on
 * it, and otherwise the count of crossings to the right decides the answer by parity.
 */
package com.system.point;

public class GraphUtils {

    /**
     * 射线法判断点是否在多边形内。多边形按顶点顺序首尾相连，不足 3 个顶点时返回 false；
     * 落在边上的点算作在内。
     */
    public static boolean isPointInPolygon(MapPoint point, MapPoint[] polygon) {
        if (point == null || polygon == null || polygon.length < 3) {
            return false;
        }
        double px = point.getX();
        double py = point.getY();
        boolean inside = false;
        // j trails i by one vertex and starts at the last one, so the pairs (last,0), (0,1), …
        // also cover the closing edge.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double xi = polygon[i].getX();
            double yi = polygon[i].getY();
            double xj = polygon[j].getX();
            double yj = polygon[j].getY();
            if (isOnSegment(px, py, xi, yi, xj, yj)) {
                return true;
            }
            // A horizontal ray to +x crosses edge (j, i) when the edge straddles py; the half-open
            // test counts a vertex on the ray once.
            if ((yi > py) != (yj > py)) {
                // yi differs from yj here, so the division is defined; e.g. edge (0,0)→(4,4) with
                // py=2 gives crossX = 0 + 2·4/4 = 2.
                double crossX = xj + (py - yj) * (xi - xj) / (yi - yj);
                if (px < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static boolean isOnSegment(double px, double py, double x1, double y1, double x2, double y2) {
        // A cross product of zero means the point is collinear with the segment's line; the
        // tolerance is absolute, not scaled to the coordinates.
        double cross = (px - x1) * (y2 - y1) - (py - y1) * (x2 - x1);
        if (Math.abs(cross) > 1e-12) {
            return false;
        }
        // Collinear points count as on the segment only inside its bounding box, so points on the
        // line's extension do not match.
        return px >= Math.min(x1, x2) && px <= Math.max(x1, x2)
                && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
    }
}
