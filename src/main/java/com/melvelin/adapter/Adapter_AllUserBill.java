/*
 * Shows the user's bill entries from a fastjson array, one row per JSONObject. Each row gets a
 * type label derived from bill_type and the entry's remark text. Every row is clickable and passes
 * code 1 and its bill object to the CallBack_ItemButton given at construction. Each item's JSON is
 * logged whenever its row is built.
 */
package com.melvelin.adapter;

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
import com.melvelin.utils.MyLogger;

/**
 * 用户账单
 */

public class Adapter_AllUserBill extends BaseAdapter {

    /**
     * Read by getCount, getItem and getView; setList replaces it.
     */
    private JSONArray list;
    private LayoutInflater inflater;
    private Context context;
    private CallBack_ItemButton callBack_itemButton;

    public Adapter_AllUserBill(Context context, JSONArray list, CallBack_ItemButton callBack_itemButton) {
        this.context = context;
        this.list = list;
        this.callBack_itemButton = callBack_itemButton;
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
        // A new row is inflated on every call and convertView is never reused.
        convertView = inflater.inflate(R.layout.adapter_all_userbill, parent, false);

        final JSONObject item = list.getJSONObject(position);
        // This runs on each row build, including when scrolling redraws a row, so the same entry
        // can be logged many times.
        MyLogger.log("账单信息：" + item.toJSONString());
        ViewHolder vh = new ViewHolder(convertView);
        // bill_type 2 maps to "接单" and 1 maps to "充值". Any other value, including a missing key
        // read as 0, falls to "其他".
        if (item.getIntValue("bill_type") == 2){
            vh.tv_bill_type.setText("接单");
        }else if (item.getIntValue("bill_type") == 1){
            vh.tv_bill_type.setText("充值");
        }else {
            vh.tv_bill_type.setText("其他");
        }
        vh.tv_remark.setText(item.getString("remark"));

        // The listener is attached whatever the bill type, and it captures the final item of this
        // position.
        vh.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack_itemButton.onMeClick(1,item);
            }
        });
        return convertView;
    }

    /**
     * Starts at -1 so the first row, position 0, qualifies for animation.
     */
    private int lastPosition = -1;

    /**
     * Animates a row only the first time a position higher than any before it is passed in.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_bottom_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    /**
     * Holds the row's frame and its two text views, looked up once for each inflated row.
     */
    public class ViewHolder {
        private FrameLayout ll_content;
        private TextView tv_bill_type, tv_remark;

        public ViewHolder(View v) {
            ll_content = (FrameLayout) v.findViewById(R.id.ll_content);
            tv_bill_type = (TextView) v.findViewById(R.id.tv_bill_type);
            tv_remark = (TextView) v.findViewById(R.id.tv_remark);
        }
    }

}
