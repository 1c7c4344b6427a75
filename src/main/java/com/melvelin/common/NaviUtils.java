/*
 * Opens the in-app navigation screen toward a phone order's pickup or destination. It also holds
 * helpers that test whether a package is installed and convert coordinates between the Gaode and
 * Baidu systems. navigation2Place reads string fields from the order JSON, where "-1" marks an
 * unset value. It passes the driver's origin, the chosen target and a contact number as Intent
 * extras. When both the pickup and destination latitudes are set it shows a two-item chooser; when
 * only the pickup is set it starts navigation at once; when there is no pickup it shows a toast.
 */
package com.melvelin.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalNavi;
import com.melvelin.callcar.R;
import com.melvelin.view.ToastView;

import java.util.List;

/**
 * 描述: 去导航的工具类
 */

public class NaviUtils {

    /**
     * 去导航方法
     * @param activity
     * @param lat_self      自身导航原点的维度
     * @param lng_self      自身导航原点的经度
     * @param json_MyOrder  json类型的电话订单体
     */
    public static void navigation2Place(final Activity activity, final String lat_self, final String lng_self, final JSONObject json_MyOrder) {
        // The contact number is pnp_secret_no when that key is present and not "-1", otherwise
        // passenger_tel. json_MyOrder must be non-null.
        final String passenger_tel;
        if(!json_MyOrder.containsKey("pnp_secret_no") || "-1".equals(json_MyOrder.getString("pnp_secret_no"))){
            passenger_tel = json_MyOrder.getString("passenger_tel");
        }else{
            passenger_tel = json_MyOrder.getString("pnp_secret_no");
        }


        //有出发地和目的地，弹框选择导航目标
        if(!"-1".equals(json_MyOrder.getString("destination_latitude")) && !"-1".equals(json_MyOrder.getString("passenger_latitude"))){
            // Both latitudes are set, so the driver picks the target. Only latitudes are tested
            // here, so each item rechecks longitude. A key missing from the JSON is not "-1" and
            // counts as set. When the pickup is unset, the last branch shows a toast instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setIcon(R.drawable.ic_launcher);
            // which is the index of the tapped item in the array passed to setItems: 0 for the
            // pickup, 1 for the destination.
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:

                                    if("-1".equals(json_MyOrder.getString("passenger_latitude")) || "-1".equals(json_MyOrder.getString("passenger_longitude"))){
                                        ToastView.showShort(activity,"电话订单无乘客位置");
                                        return ;
                                    }
                                    // Coordinates stay as the strings read from the JSON; nothing
                                    // is parsed or converted before the hand-off.
                                    Intent intent = new Intent(activity, Activity_VerticalNavi.class);
                                    intent.putExtra("lat_self",lat_self); //导航原点的维度
                                    intent.putExtra("lng_self",lng_self); //导航原点的经度
                                    intent.putExtra("lat_target",json_MyOrder.getString("passenger_latitude"));
                                    intent.putExtra("lng_target",json_MyOrder.getString("passenger_longitude"));
                                    intent.putExtra("passenger_tel",passenger_tel);
                                    activity.startActivity(intent);

                                    break;
                                case 1:

                                    if("-1".equals(json_MyOrder.getString("passenger_latitude")) || "-1".equals(json_MyOrder.getString("passenger_longitude"))){
                                        ToastView.showShort(activity,"电话订单无乘客位置");
                                        return ;
                                    }else if("-1".equals(json_MyOrder.getString("destination_latitude")) || "-1".equals(json_MyOrder.getString("destination_longitude"))){
                                        ToastView.showShort(activity,"乘客未设置目的地");
                                        return ;
                                    }

                                    Intent intent1 = new Intent(activity, Activity_VerticalNavi.class);
                                    intent1.putExtra("lat_self",lat_self); //导航原点的维度
                                    intent1.putExtra("lng_self",lng_self); //导航原点的经度
                                    intent1.putExtra("lat_target",json_MyOrder.getString("destination_latitude"));
                                    intent1.putExtra("lng_target",json_MyOrder.getString("destination_longitude"));
                                    intent1.putExtra("passenger_tel",passenger_tel);
                                    activity.startActivity(intent1);

                                    break;
                            }
                        }
                    };
            // The order of the items fixes the which values handled above; reordering these
            // strings would swap the targets.
            builder.setItems(
                    new String[]{"导航到乘客出发地",
                            "导航到乘客目的地"
                    }, listener);
            builder.setIcon(R.drawable.ic_launcher);
            builder.create().show();
        }

        //只去导航到 出发地位置   乘客出发地
        if("-1".equals(json_MyOrder.getString("destination_latitude")) && !"-1".equals(json_MyOrder.getString("passenger_latitude"))){

            // Example: destination_latitude "-1" with passenger_latitude "31.2" skips the chooser
            // and starts navigation here directly. Only the latitudes decide this branch.
            Intent intent = new Intent(activity, Activity_VerticalNavi.class);
            intent.putExtra("lat_self",lat_self); //导航原点的维度
            intent.putExtra("lng_self",lng_self); //导航原点的经度
            intent.putExtra("lat_target",json_MyOrder.getString("passenger_latitude"));
            intent.putExtra("lng_target",json_MyOrder.getString("passenger_longitude"));
            intent.putExtra("passenger_tel",passenger_tel);
            activity.startActivity(intent);
        }


        //无任何地址，无法导航
        if("-1".equals(json_MyOrder.getString("passenger_latitude"))){
            // The pickup is not set, so navigation is blocked, as in the dialog's checks.
            ToastView.showShort(activity,"电话订单无乘客位置");
        }


    }


    /**
     * 判断自己是否安装这个应用
     *
     * @param context
     * @param packageName 应用程序包名
     * @return
     */
    private static boolean checkAppInstalled(Context context, String packageName) {
        // A null or empty package name counts as not installed, and the package manager is never
        // queried.
        if (packageName == null || "".equals(packageName))
            return false;
        // Flags 0 asks for basic PackageInfo; the list is scanned in order for an exact
        // packageName match.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        // A null or empty list means the package counts as not installed.
        if (pinfo == null || pinfo.isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < pinfo.size(); i++) {
                if (packageName.equals(pinfo.get(i).packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    // 坐标转换用的偏移系数
    private static final double pi = 3.14159265358979324 * 3000.0 / 180.0;
    /**
     * 高德经纬度转换为百度的经纬度
     * @param gg_lon
     * @param gg_lat
     * @return
     */
    private static double[] gaoDeToBaidu(double gg_lon, double gg_lat) {
        // Takes longitude first and returns {lon, lat}.
        double x = gg_lon, y = gg_lat;
        // The point is handled in polar form: the radius gets a small sine term of latitude times
        // pi, and the angle gets a cosine term of longitude times pi.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * pi);
        // The fixed offsets are added after the polar adjustment; bdToGaoDe removes them before
        // its own adjustment, reversing the order of steps.
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lon, bd_lat};
    }

    /**
     * 百度经纬度转换为高德的经纬度
     *
     * @param bd_lat
     * @param bd_lon
     * @return
     */
    private static double[] bdToGaoDe(double bd_lat, double bd_lon) {
        // The parameters are (lat, lon), the reverse of gaoDeToBaidu, while the result is still
        // {lon, lat}.
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        // The terms are subtracted using the offset-free x and y, not the original input, so a
        // round trip only approximately recovers the starting point.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pi);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lon, gg_lat};
    }
}
