/*
 * Immutable directed edge between two long node ids, carrying an int weight.
 */
package com.system.dijkstra;

/**
 * 有向边：from -> to，权重为 weight。
 */
public class Edge {
    final long from;
    final long to;
    final int weight;

    public Edge(long from, long to, int weight) {
        this.from = from;
        this.to = to;
        this.weight = weight;
    }
}
