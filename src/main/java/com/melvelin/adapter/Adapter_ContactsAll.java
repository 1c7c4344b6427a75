/*
 * Renders a contacts list from a fastjson array, one JSONObject per row. Each row shows two
 * licence fields, the company, a name, a phone number and two counters. The masked "_hidden"
 * variants of name and phone are preferred whenever those keys exist. A tap anywhere on the row
 * sends code 3 and the contact object to the CallBack_ItemButton.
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
import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;

/**
 * 联系人列表
 */

public class Adapter_ContactsAll extends BaseAdapter {

    /**
     * Backing array read on every getCount, getItem and getView call, and replaced through
     * setList.
     */
    private JSONArray list;
    private LayoutInflater inflater;
    private Context context;
    private CallBack_ItemButton callBackItemButton;

    public Adapter_ContactsAll(Context context, JSONArray list, CallBack_ItemButton callBackItemButton) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call rather than reusing convertView.
        convertView = inflater.inflate(R.layout.adapter_all_contacts, parent, false);
        final JSONObject jsonObject = list.getJSONObject(position);
        ViewHolder vh = new ViewHolder(convertView);
        vh.user_taxilicense.setText(jsonObject.getString("user_taxilicense"));
        vh.user_carlicense.setText(jsonObject.getString("user_carlicense"));
        vh.user_company.setText(jsonObject.getString("user_company"));
        // containsKey tests only that the key is present, so a hidden key with a null value is
        // still chosen over user_realname.
        if (jsonObject.containsKey("user_realname_hidden")){
            vh.user_realname.setText(jsonObject.getString("user_realname_hidden"));
        }else {
            vh.user_realname.setText(jsonObject.getString("user_realname"));
        }
        // This uses the same rule as the name: the presence of user_tel_car_hidden decides, not
        // its value.
        if (jsonObject.containsKey("user_tel_car_hidden")){
            vh.user_tel_car.setText(jsonObject.getString("user_tel_car_hidden"));
        }else {
            vh.user_tel_car.setText(jsonObject.getString("user_tel_car"));
        }
        // The counters are turned into strings because TextView.setText(int) would treat a bare
        // int as a resource id. A missing key shows "0" through getIntValue.
        vh.num_today.setText("" + jsonObject.getIntValue("num_today"));
        vh.num_totle.setText("" + jsonObject.getIntValue("num_totle"));


        // The whole row container is the click target, and it passes the captured contact object.
        vh.adapter_ll_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackItemButton.onMeClick(3, jsonObject);
            }
        });
        return convertView;
    }

    /**
     * Starts at -1 so the first row can be animated.
     */
    private int lastPosition = -1;

    /**
     * Runs the bottom-in animation only for a position past the highest one already animated.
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
     * Caches the seven text views and the row container for one inflated row.
     */
    public class ViewHolder {
        private TextView user_taxilicense, user_carlicense, user_company, user_realname,
                user_tel_car, num_today, num_totle;
        private LinearLayout adapter_ll_contacts;

        public ViewHolder(View v) {
            user_taxilicense = (TextView) v.findViewById(R.id.user_taxilicense);
            user_carlicense = (TextView) v.findViewById(R.id.user_carlicense);
            user_company = (TextView) v.findViewById(R.id.user_company);
            user_realname = (TextView) v.findViewById(R.id.user_realname);
            user_tel_car = (TextView) v.findViewById(R.id.user_tel_car);
            num_today = (TextView) v.findViewById(R.id.num_today);
            num_totle = (TextView) v.findViewById(R.id.num_totle);
            adapter_ll_contacts = (LinearLayout) v.findViewById(R.id.adapter_ll_contacts);
        }
    }

}
