/*
 * Builds one list row per order in a fastjson array and fills it with the serial number, a source
 * label, the creation time, a contact number with its accept time, and an accept distance. getView
 * reads a single JSONObject per position and looks up the row's views through a ViewHolder.
 * Cancelled orders (is_cancel 1) are drawn in the cancel colour and get no click listener. A tap
 * on any other row with is_cancel 0 sends code 5 and the order object to the shared
 * CallBack_ItemButton. setList swaps the backing array that getCount, getItem and getView read.
 */
package com.melvelin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_Date;

import java.util.HashMap;

/**
 * 我的送单列表（全部）
 */

public class Adapter_AllOrderListMy extends BaseAdapter {

    /**
     * Backing data: getCount, getItem and getView read it on every call, and setList replaces it.
     */
    private JSONArray list;
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private CallBack_ItemButton callBack_itemButton;

    /**
     * The activity serves both as the inflater's context and as the source of the resources used
     * for the cancel colour.
     */
    public Adapter_AllOrderListMy(Activity activity, JSONArray list, CallBack_ItemButton callBack_itemButton) {
        this.context = activity;
        this.list = list;
        this.callBack_itemButton = callBack_itemButton;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so no text colour or listener
        // from an earlier row can carry over.
        convertView = inflater.inflate(R.layout.adapter_all_order_list_my, parent, false);

        final JSONObject item = list.getJSONObject(position);
        ViewHolder vh = new ViewHolder(convertView);

        // This is the default label. Code 1 and code 3 replace it, while 2 or any other value
        // keeps it; a missing key reads as 0 through getIntValue.
        String orderType = "公众号";
        switch (item.getIntValue("order_type")) {
            case 1:
                orderType = "电话订单";
                break;
            case 2:
                break;
            case 3:
                orderType = "小程序";
                break;
        }
        // time_create is scaled by 1000 before formatting, for example 5 becomes 5000.
        String current_time = Utils_Date.getCurrentTime(item.getLongValue("time_create") * 1000);
        HashMap<String, String> distanceMap = Util_Distribution.showFinishOrderDistanceStr(item);
        if (item.getIntValue("is_cancel") == 1) {
            vh.tv_left.setTextColor(activity.getResources().getColor(R.color.color_order_cancel));
            vh.tv_right_top.setTextColor(activity.getResources().getColor(R.color.color_order_cancel));
            vh.tv_right_bottom.setTextColor(activity.getResources().getColor(R.color.color_order_cancel));
        }
        vh.tv_left.setText("No " + item.getString("serialnumber") + "\n"
                + orderType + "\n"
                + current_time);
        // The secret number is shown when the key exists and is not "-1", and passenger_tel is
        // shown otherwise. For example, pnp_secret_no "-1" shows passenger_tel.
        vh.tv_right_top.setText(
                (item.containsKey("pnp_secret_no") && !"-1".equals(item.getString("pnp_secret_no"))
                        ? item.getString("pnp_secret_no") : item.getString("passenger_tel"))
                        + "（" + Utils_Date.getCurrentTime(item.getLongValue("time_accept") * 1000) + "）");
        vh.tv_right_bottom.setText("接单距离 " + distanceMap.get("distance_seckill_order"));

        // Only is_cancel 0 gets a listener. A value other than 0 or 1 leaves the row uncoloured
        // and also not clickable.
        if (item.getIntValue("is_cancel") == 0) {
            vh.ll_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack_itemButton.onMeClick(5, item);
                }
            });
        }
        return convertView;
    }

    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate.
     */
    private int lastPosition = -1;

    /**
     * Plays the bottom-in animation only for positions beyond lastPosition, so scrolling back up
     * does not replay it.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_bottom_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Returns the field itself, so edits through it change what the adapter shows.
     */
    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    /**
     * Looks up the content frame and the three text views once for each inflated row.
     */
    public class ViewHolder {
        private FrameLayout ll_content;
        private TextView tv_left, tv_right_top, tv_right_bottom;

        public ViewHolder(View v) {
            ll_content = (FrameLayout) v.findViewById(R.id.ll_content);
            tv_left = (TextView) v.findViewById(R.id.tv_left);
            tv_right_top = (TextView) v.findViewById(R.id.tv_right_top);
            tv_right_bottom = (TextView) v.findViewById(R.id.tv_right_bottom);
        }
    }

}
