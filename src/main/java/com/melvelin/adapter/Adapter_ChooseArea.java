/*
 * Lays out selectable areas two to a row. Each element of the backing array is itself a JSONArray
 * of one or two area objects. getView writes each object's area_number into its cell. A tap on a
 * cell sends code 4 and that cell's own area object to the CallBack_ItemButton. Rows whose inner
 * array does not hold exactly two entries show only the first cell.
 */
package com.melvelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;

/**
 * 选择区域
 */

public class Adapter_ChooseArea extends BaseAdapter {

    /**
     * Each entry must be a JSONArray, not a JSONObject, because getView reads it with
     * getJSONArray.
     */
    private JSONArray list;
    private LayoutInflater inflater;
    private Context context;
    private CallBack_ItemButton callBackItemButton;

    public Adapter_ChooseArea(Context context, JSONArray list,  CallBack_ItemButton callBackItemButton) {
        this.context = context;
        this.list = list;
        this.callBackItemButton = callBackItemButton;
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
        // Each call inflates a fresh row, so the hidden second cell of a one-area row never
        // carries over to another row.
        convertView = inflater.inflate(R.layout.adapter_all_choose_area, parent, false);
        // Precondition: the inner array holds at least one object, because both branches read
        // index 0.
        final JSONArray jsonArray = list.getJSONArray(position);
        ViewHolder vh = new ViewHolder(convertView);
        // Exactly two entries fill both cells. Any other size, for example 1 or 3, takes the else
        // branch and shows only index 0.
        if (jsonArray.size() == 2){
            vh.area_number_1.setText(jsonArray.getJSONObject(0).getString("area_number"));
            vh.area_number_2.setText(jsonArray.getJSONObject(1).getString("area_number"));
            vh.ll_choose_area_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final inner array is captured, and the object is read from it at the
                    // moment of the tap.
                    callBackItemButton.onMeClick(4,jsonArray.getJSONObject(0));
                }
            });
            vh.ll_choose_area_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBackItemButton.onMeClick(4,jsonArray.getJSONObject(1));
                }
            });
        }else {
            vh.area_number_1.setText(jsonArray.getJSONObject(0).getString("area_number"));
            // Only the second number text is hidden, and its container gets no listener, so
            // tapping there does nothing.
            vh.area_number_2.setVisibility(View.GONE);
            vh.ll_choose_area_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBackItemButton.onMeClick(4,jsonArray.getJSONObject(0));
                }
            });
        }

        return convertView;
    }

    /**
     * Starts at -1 so position 0 can animate.
     */
    private int lastPosition = -1;

    /**
     * Starts the bottom-in animation only when the position exceeds the highest one animated so
     * far, then records it.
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
     * Caches the two number texts and their clickable containers for one row.
     */
    public class ViewHolder {
        private TextView area_number_1, area_number_2;
        private LinearLayout ll_choose_area_1,ll_choose_area_2;

        public ViewHolder(View v) {
            area_number_1 = (TextView) v.findViewById(R.id.area_number_1);
            area_number_2 = (TextView) v.findViewById(R.id.area_number_2);
            ll_choose_area_1 = (LinearLayout) v.findViewById(R.id.ll_choose_area_1);
            ll_choose_area_2 = (LinearLayout) v.findViewById(R.id.ll_choose_area_2);
        }
    }

}
