/*
 * Computes a shortest path over a directed weighted graph given as vertex and edge lists. It
 * builds an adjacency map from the listed vertices, runs Dijkstra's algorithm with a binary-heap
 * queue, and rebuilds the path from predecessor links. Results hold only for non-negative edge
 * weights.
 */
package com.system.dijkstra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Stack;

public class Dijkstra {

    /**
     * 求 start 到 end 的最短路径。
     * 结果：
     * "step"     - Stack&lt;Long&gt;，依次 pop 得到 start ... end 的顶点序列；不可达时为空栈；
     * "distance" - Integer，路径上边权之和；不可达时为 Integer.MAX_VALUE。
     * 只有 vertexList 中的顶点参与计算，端点不在其中的边被忽略。
     */
    public HashMap<String, Object> dijkstra(ArrayList<Long> vertexList, ArrayList<Edge> edgeList, long start, long end) {
        HashMap<Long, ArrayList<Edge>> adjacency = new HashMap<>();
        for (Long v : vertexList) {
            adjacency.put(v, new ArrayList<Edge>());
        }
        for (Edge e : edgeList) {
            // Edges are directed; each edge is stored only under its from vertex. Because both
            // ends must be listed, adjacency.get never returns null for a vertex reached below.
            if (adjacency.containsKey(e.from) && adjacency.containsKey(e.to)) {
                adjacency.get(e.from).add(e);
            }
        }

        HashMap<Long, Long> dist = new HashMap<>();
        HashMap<Long, Long> prev = new HashMap<>();
        // Entries are {vertex, distance} pairs ordered by distance. A vertex can appear several
        // times, and only its entry with the smallest distance is current.
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        // If start is not a listed vertex the queue stays empty and end ends up unreachable.
        if (adjacency.containsKey(start)) {
            dist.put(start, 0L);
            queue.add(new long[]{start, 0L});
        }
        while (!queue.isEmpty()) {
            long[] head = queue.poll();
            long u = head[0];
            // Every queued vertex already has a dist entry, so this lookup cannot be null.
            if (head[1] > dist.get(u)) {
                continue; // stale entry
            }
            // The first time end is taken from the queue its distance is final, so the search can
            // stop early.
            if (u == end) {
                break;
            }
            for (Edge e : adjacency.get(u)) {
                long nd = head[1] + e.weight;
                Long old = dist.get(e.to);
                if (old == null || nd < old) {
                    dist.put(e.to, nd);
                    prev.put(e.to, u);
                    queue.add(new long[]{e.to, nd});
                }
            }
        }

        // Example: edges 1→2 weight 4, 1→3 weight 1 and 3→2 weight 2, from 1 to 2. Vertex 2
        // improves from 4 to 3 through 3, so the pushes are 2, 3, 1, pops give 1, 3, 2, and the
        // distance is 3.
        Stack<Long> step = new Stack<>();
        int distance = Integer.MAX_VALUE;
        Long d = dist.get(end);
        if (d != null) {
            // A total above Integer.MAX_VALUE is capped at that value.
            distance = (int) Math.min(d, Integer.MAX_VALUE);
            // Pushed from end back to start, so popping yields start first.
            Long v = end;
            while (v != null) {
                step.push(v);
                // The walk stops once it has pushed start. When start equals end the stack holds
                // just that vertex, with a distance of 0.
                v = v == start ? null : prev.get(v);
            }
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("step", step);
        result.put("distance", distance);
        return result;
    }
}
