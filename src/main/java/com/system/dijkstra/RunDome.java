/*
 * Builds, in demo1, a list of the five vertex ids 1 to 5 and a list of ten Edge objects. Each Edge
 * is made from two of those ids and an integer. main creates one instance and calls demo1 once.
 */
package com.system.dijkstra;

import java.util.ArrayList;

public class RunDome {

    public void demo1() {
        ArrayList<Long> vertextList = new ArrayList<Long>();
        vertextList.add(1L);
        vertextList.add(2L);
        vertextList.add(3L);
        vertextList.add(4L);
        vertextList.add(5L);

        ArrayList<Edge> edgeList = new ArrayList<Edge>();
        edgeList.add(new Edge(1L, 2L, 10));
        edgeList.add(new Edge(1L, 3L, 5));
        edgeList.add(new Edge(2L, 3L, 2));
        edgeList.add(new Edge(2L, 4L, 1));
        edgeList.add(new Edge(3L, 2L, 3));
        edgeList.add(new Edge(3L, 4L, 9));
        edgeList.add(new Edge(3L, 5L, 2));
        edgeList.add(new Edge(4L, 5L, 4));
        edgeList.add(new Edge(5L, 4L, 6));
        edgeList.add(new Edge(5L, 1L, 7));

    }


    public static void main(String[] args)
    {
        RunDome demo = new RunDome();
        demo.demo1();
    }

}
