/*
 * Estimates the travel distance in metres between a driver and a passenger from their coordinates.
 * The straight-line great-circle distance is returned when it is within a stored threshold, when
 * the passenger lies outside a stored polygon fence, or when no reference points are stored.
 * Otherwise each end is matched to its nearest stored reference point, and a shortest path between
 * those two points is computed over stored point relations. The two matching legs and the path
 * length are summed, then scaled by a stored per-kilometre correction. All settings and graph data
 * are read from shared preferences on each call.
 */
package com.melvelin.utils;

import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.system.dijkstra.Dijkstra;
import com.system.dijkstra.Edge;
import com.system.point.GraphUtils;
import com.system.point.MapPoint;
import com.melvelin.bean.BeanTPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

public class Util_Dijkstra {

    private static final String TAG_Util_Dijkstra = "Util_Dijkstra";

    //计算坐标两点之间的距离
    protected static double distance(double long1, double lat1, double long2, double lat2) {
        // Mean Earth radius in kilometres; the result is converted to metres below.
        double R = 6371;//地球半径
        double d;
        double radLat1 = lat1 * 0.017453292519943295;
        double radLat2 = lat2 * 0.017453292519943295;
        // Uses the spherical law of cosines with degrees turned into radians. The cosine is
        // clamped into [-1, 1] so rounding never pushes acos to NaN. Example: two equator points
        // one degree of longitude apart give 6371 × π/180 ≈ 111.19 km, returned as about 111195 m.
        d = Math.acos(Math.min(1.0, Math.max(-1.0, Math.sin(radLat1) * Math.sin(radLat2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(long2 * 0.017453292519943295 - long1 * 0.017453292519943295)))) * R;
        d = d * 1000;
        return d;
    }


    //得到经纬度组合中距离最近的一个坐标点，并返回到这个点的距离
    protected static JSONObject nearlastPoint(JSONArray existPointList, final double lng_old, final double lat_old) {

        List<BeanTPoint> list = new ArrayList();

        // Builds one candidate for each stored point, keeping its id, its raw lat and lng strings
        // and its distance in metres from the query coordinate. The list must be non-empty,
        // because the first element is taken after sorting.
        for (int i = 0; i < existPointList.size(); i++) {
            JSONObject object = existPointList.getJSONObject(i);
            double distance = distance(lng_old, lat_old, object.getDoubleValue("lng"), object.getDoubleValue("lat"));
            list.add(new BeanTPoint() {{
                setId(object.getLongValue("id"));
                setLat(object.getString("lat"));
                setLng(object.getString("lng"));
                setDistance(distance);
            }});
        }

        // Sorts by ascending distance. The difference is truncated to int, so candidates whose
        // distances differ by less than one metre compare as equal and keep their list order.
        Collections.sort(list, new Comparator<BeanTPoint>() {
            public int compare(BeanTPoint b1, BeanTPoint b2) {
                return (int) (b1.getDistance() - b2.getDistance());
            }
        });

        final BeanTPoint nearPoint = list.get(0);

        // All four fields are stored as strings; the caller reads id and distance back through
        // fastjson's typed getters.
        return new JSONObject() {{
            put("id", nearPoint.getId() + "");
            put("lat", nearPoint.getLat() + "");
            put("lng", nearPoint.getLng() + "");
            put("distance", nearPoint.getDistance() + "");
        }};
    }


    //判断一个点是否在一个区域内
    protected static boolean isPointInArea(MapPoint map_point, String true_distance_fence) {
        // The fence is a ';'-separated list of "x,y" pairs, read in the longitude, latitude order
        // the caller uses for the tested point. Entries without a comma are skipped, so the
        // default empty string yields a polygon with no vertices.
        String[] true_distance_fence_array = true_distance_fence.split(";");
        List<MapPoint> listFence = new ArrayList();
        for (String string : true_distance_fence_array) {
            if (string.contains(",")) {
                String arr[] = string.split(",");
                listFence.add(new MapPoint(Double.parseDouble(arr[0]), Double.parseDouble(arr[1])));
            }
        }
        MapPoint[] polygon = listFence.toArray(new MapPoint[listFence.size()]);
        boolean flag = GraphUtils.isPointInPolygon(map_point, polygon);
        return flag;
    }

    //获取真实距离
    public static double getTureDistance(double d1_old, double d2_old, double d3_old, double d4_old) {

        String step = "";
        MyLogger.log(TAG_Util_Dijkstra, "");

        //读取本地保存的计算参数
        String TRUE_DISTANCE_CORRECT = Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_CORRECT", "0");
        String TRUE_DISTANCE_FENCE = Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_FENCE", "");
        String TRUE_DISTANCE_STRAIGHT = Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_STRAIGHT", "0");


        //计算直线距离
        double oStep2 = distance(d2_old, d1_old, d4_old, d3_old);//2 3 人  0 1 驾驶员
        double dStep2 = Util_Double.util_double(oStep2);
        // Short trips return the rounded straight-line distance. With the default threshold of
        // "0", only a zero distance takes this exit.
        if(dStep2<=Double.parseDouble(TRUE_DISTANCE_STRAIGHT))
        {
            //返回直线距离
            return dStep2;
        }

        MyLogger.log(TAG_Util_Dijkstra, "直线距离:" + dStep2);

        //判断乘客的点是否在围栏内
        MapPoint map_point = new MapPoint(d4_old, d3_old);
        boolean flag = isPointInArea(map_point, TRUE_DISTANCE_FENCE);
        if (!flag) {
            //不在围栏内，那就默认直线距离
            MyLogger.log(TAG_Util_Dijkstra, "不在围栏内");
            return dStep2;
        } else {
            MyLogger.log(TAG_Util_Dijkstra, "在围栏内");

        }


        //从本地读取标准点和点之间的关系
        String SP_data_point = Utils_SharedPreferences.getPreferences().getString("SP_data_point", new JSONArray().toJSONString());
        String pointRelation = Utils_SharedPreferences.getPreferences().getString("SP_data_point_relation", new JSONArray().toJSONString());
        JSONArray existPointList = JSONArray.parseArray(SP_data_point);
        JSONArray pointRelationList = JSONArray.parseArray(pointRelation);
        // With no reference points there is no graph to route over, and nearlastPoint cannot pick
        // a first element from an empty list.
        if (existPointList.isEmpty()) {
            //没有参考点，默认直线距离
            return dStep2;
        }
        MyLogger.log("计算距离", "pointList:" + existPointList.toJSONString());
        MyLogger.log("计算距离", "pointRelationList:" + pointRelationList.toJSONString());


        //以下是距离的计算过程
        JSONObject nearDriver = nearlastPoint(existPointList, d2_old, d1_old);
        JSONObject nearPassenger = nearlastPoint(existPointList, d4_old, d3_old);
        MyLogger.log(TAG_Util_Dijkstra, "nearDriver:" + nearDriver.toJSONString());
        MyLogger.log(TAG_Util_Dijkstra, "nearPassenger:" + nearPassenger.toJSONString());


        // Node ids are taken only from the self_point_id side of each relation, so a point that
        // appears only as a target is not added here.
        List<Long> pointIdList = new ArrayList();
        for (int i = 0; i < pointRelationList.size(); i++) {
            JSONObject pointRelation_object = pointRelationList.getJSONObject(i);
            pointIdList.add(pointRelation_object.getLongValue("self_point_id"));
        }
        //去掉重复数据
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pointIdList = pointIdList.stream().distinct().collect(Collectors.toList());
        }


        ArrayList<Long> newlist = new ArrayList();
        ArrayList<Edge> edges = new ArrayList();// 保存所有的边

        for (int i = 0; i < pointIdList.size(); i++) {

            Long point_id = Long.parseLong(String.valueOf(pointIdList.get(i)));
            newlist.add(point_id);
        }

        for (int i = 0; i < pointRelationList.size(); i++) {
            JSONObject pointRelation_object = pointRelationList.getJSONObject(i);
            // Each relation becomes one directed edge from self to target with an integer weight,
            // so a two-way link needs two relations.
            edges.add(new Edge(pointRelation_object.getLongValue("self_point_id"), pointRelation_object.getLongValue("target_point_id"), pointRelation_object.getIntValue("distance")));// A -> B
        }


        Dijkstra dijkstra = new Dijkstra();
        // Routes between the reference points nearest to the driver and to the passenger. The
        // returned map is read for a "step" stack of point ids and a "distance" value.
        HashMap<String, Object> result = dijkstra.dijkstra(newlist, edges, nearDriver.getLongValue("id"), nearPassenger.getLongValue("id"));
        Stack<Long> step2 = (Stack<Long>) result.get("step");
        // Popping empties the stack into an "id>id>" trail that is only printed and logged.
        while (step2.size() > 0) {
            Long item=step2.pop();
            System.out.print(item +">");
            step = step + item +">";
        }
        JSONObject object=new JSONObject();
        object.put("step", step);
        object.put("distance", result.get("distance"));
        MyLogger.log("Util_Dijkstra",object.toJSONString());



        //参考点距离

        double distanceStepVal = Double.parseDouble(String.valueOf(result.get("distance")));
        MyLogger.log(TAG_Util_Dijkstra, "distanceStepVal:" + distanceStepVal);
        //到最近参考点的距离，单位是米
        double nearDriverVal = nearDriver.getDoubleValue("distance");
        MyLogger.log(TAG_Util_Dijkstra, "nearDriverVal:" + nearDriverVal);
        double nearPassengerVal = nearPassenger.getDoubleValue("distance");
        MyLogger.log(TAG_Util_Dijkstra, "nearPassengerVal:" + nearPassengerVal);
        // The total is the driver's leg to its nearest point, plus the routed path, plus the
        // passenger's leg from its nearest point.
        double distanceAll = nearDriverVal + distanceStepVal + nearPassengerVal;
        MyLogger.log(TAG_Util_Dijkstra, "distanceAll 原始:" + distanceAll);
        // Adds the correction once per kilometre of the total. Example: 2500 m with a correction
        // of 40 gives 2500 + 2.5 × 40 = 2600 m, which is then rounded to one decimal.
        distanceAll = distanceAll + (distanceAll / 1000.0) * Double.parseDouble(TRUE_DISTANCE_CORRECT);
        distanceAll = Util_Distribution.util_double(distanceAll);
        Util_Distribution.getDistanceShowStr(distanceAll);
        MyLogger.log(TAG_Util_Dijkstra, "distanceAll 纠偏:" + distanceAll);

        return distanceAll;
    }


}
