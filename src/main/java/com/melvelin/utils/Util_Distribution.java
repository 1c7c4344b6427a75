/*
 * Works out the distance and direction from one coordinate to another for display. It produces a
 * great-circle distance in metres, an angle measured counter-clockwise from east, and a Chinese
 * direction label. saveDistanceStr chains these steps and stores the resulting JSON under
 * SP_order_current_distance in shared preferences. The remaining helpers round distances or format
 * them in metres or kilometres.
 */
package com.melvelin.utils;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.application.MyApplication;

import java.text.DecimalFormat;
import java.util.HashMap;

public class Util_Distribution {


    //计算两点之间的距离
    public static double getDistance(double d1_old, double d2_old, double d3_old, double d4_old) {
        double R = 6371;//地球半径
        double d;
        double radLat1 = d2_old * 0.017453292519943295;
        double radLat2 = d4_old * 0.017453292519943295;
        // Arguments are longitude, latitude, longitude, latitude. The spherical law of cosines is
        // applied with the cosine capped at 1.0 before acos, then kilometres are converted to
        // metres.
        d = Math.acos(Math.min(1.0, Math.sin(radLat1) * Math.sin(radLat2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(d3_old * 0.017453292519943295 - d1_old * 0.017453292519943295))) * R;
        d = d * 1000;
        return d;
    }

    //保存直线距离到本地
    public static JSONObject saveDistanceStr(double d1_old, double d2_old, double d3_old, double d4_old) {
        // The stored bearing is copied into every result, including the placeholder one.
        double direction_bearing = Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_direction_bearing", "0"));

        JSONObject object = new JSONObject();
        object.put("direction_bearing", direction_bearing);

        //==============================================================================================
        if (d3_old == -1 && d4_old == -1) {
            object.put("distance_val", "-1");
            object.put("distance_str", "— — —");

            object.put("direction_val", "-1");
            object.put("direction_desc", "— — —");

            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current_distance", object.toJSONString());
            return object;
        }
        //==============================================================================================

        double distance = getDistance(d1_old, d2_old, d3_old, d4_old);
        //多少米
        distance = util_double(distance);
        object.put("distance_val", String.valueOf(distance));
        // Distances under 1000 m are shown in metres, otherwise in kilometres with one decimal;
        // for example, 1534.2 m becomes "1.5 公里".
        if (distance < 1000) {
            object.put("distance_str", util_double(distance) + " 米");
        } else {
            object.put("distance_str", util_double(distance / 1000) + " 公里");
        }


        //多少度
        double degree = Util_Distribution.getAngle(d2_old, d1_old, d4_old, d3_old);

        object.put("direction_val", degree);


        //方向描述
        String direction = getDirectionStr(degree);
        object.put("direction_desc", direction);

        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current_distance", object.toJSONString());
        return object;
    }


    public static double util_double(double number) {

        // Rounds to one decimal with DecimalFormat's default half-even mode; for example, 0.25
        // formats as ".2" and parses back to 0.2.
        DecimalFormat df = new DecimalFormat("#.0");
        return Double.parseDouble(df.format(number));

    }
    public static double util_double_for_location(double number) {

        // Uses the same format-and-parse rounding, but to seven decimals.
        DecimalFormat df = new DecimalFormat("#.0000000");
        return Double.parseDouble(df.format(number));

    }


    //需要适配下预约的订单历史
    public static HashMap<String,String> showFinishOrderDistanceStr(JSONObject order) {

        HashMap<String,String> map = new HashMap<>();
        String distance_seckill_order="";
        //看下是否有这个距离
        if (order.getString("distance_seckill_order").startsWith("-1")) {
            distance_seckill_order="— — —";
        } else {
            Double distance_val = order.getDouble("distance_seckill_order");
            if (distance_val > 1000) {
                distance_seckill_order = util_double(distance_val / 1000) + " 公里";
            } else {
                distance_seckill_order = distance_val + " 米";
            }
        }
        map.put("distance_seckill_order",distance_seckill_order);
        return map;
    }


    public static String getDistanceShowStr(double distance)
    {
        String distanceShow="";
        // Exactly 1000 m stays in metres here, while saveDistanceStr already switches to
        // kilometres at 1000.
        if (distance > 1000) {
            distanceShow = util_double(distance / 1000) + " 公里";
        } else {
            distanceShow = util_double(distance) + " 米";
        }
        return distanceShow;
    }



    //计算方向
    public static double getAngle(double fLat, double fLong, double tLat, double tLong) {

        double dRotateAngle = 0;
        double dte = 0;

        fLat = fLat / 180 * Math.PI;
        fLong = fLong / 180 * Math.PI;

        tLat = tLat / 180 * Math.PI;
        tLong = tLong / 180 * Math.PI;

        // Equal longitudes are handled directly: a target to the north gives 90, to the south
        // gives 270, and the same point gives -1.
        if (fLong == tLong) {
            if (fLat > tLat) {
                return 270;
            } else if (fLat < tLat) {
                return 90;
            } else {
                return -1;
            }
        }

        // Computes the tangent of the angle between east and the target, so atan gives 0 to 90
        // degrees. With equal latitudes the numerator is 0, so the angle is 0.
        dte = Math.sqrt(Math.pow(Math.sin((fLat - tLat) / 2), 2) * 4
                - Math.pow(Math.sin((fLong - tLong) / 2) * (Math.cos(fLat) - Math.cos(tLat)), 2)) /
                (Math.sin(Math.abs(fLong - tLong) / 2) * (Math.cos(fLat) + Math.cos(tLat)));
        dRotateAngle = Math.atan(dte) / Math.PI * 180;

        //按两点的相对位置换算到对应象限
        if (fLong > tLong) {
            if (fLat > tLat) {
                dRotateAngle = 180 + dRotateAngle;
            } else {
                dRotateAngle = 180 - dRotateAngle;
            }
        } else if (fLat > tLat) {
            dRotateAngle = 360 - dRotateAngle;
        }
        return dRotateAngle;
    }


    public static String getDirectionStr(double degree) {
        // Angles run counter-clockwise from east, so 90 is north and 270 is south. Within 10
        // degrees of an axis, the axis-leaning label applies, and the exact boundaries 10, 80, 100
        // and so on fall into that narrower band. Negative angles, including -1, and 360 or more
        // get the placeholder.
        if (degree == 0) {
            return "正东";
        } else if (degree > 0 && degree < 10) {
            return "东偏北";
        } else if (degree == 10) {
            return "东偏北";
        } else if (degree > 10 && degree < 80) {
            return "东北";
        } else if (degree == 80) {
            return "北偏东";
        } else if (degree > 80 && degree < 90) {
            return "北偏东";
        } else if (degree == 90) {
            return "正北";
        } else if (degree > 90 && degree < 100) {
            return "北偏西";
        } else if (degree == 100) {
            return "北偏西";
        } else if (degree > 100 && degree < 170) {
            return "西北";
        } else if (degree == 170) {
            return "西偏北";
        } else if (degree > 170 && degree < 180) {
            return "西偏北";
        } else if (degree == 180) {
            return "正西";
        } else if (degree > 180 && degree < 190) {
            return "西偏南";
        } else if (degree == 190) {
            return "西偏南";
        } else if (degree > 190 && degree < 260) {
            return "西南";
        } else if (degree == 260) {
            return "南偏西";
        } else if (degree > 260 && degree < 270) {
            return "南偏西";
        } else if (degree == 270) {
            return "正南";
        } else if (degree > 270 && degree < 280) {
            return "南偏东";
        } else if (degree == 280) {
            return "南偏东";
        } else if (degree > 280 && degree < 350) {
            return "东南";
        } else if (degree == 350) {
            return "东偏南";
        } else if (degree > 350 && degree < 360) {
            return "东偏南";
        }
        return "— — —";
    }

}
