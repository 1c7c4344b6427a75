/*
 * Binds a JSONArray of talk records to list rows showing the car license and real name, the
 * creation time and a descending sequence number. Tapping a row passes a fixed code of 1 and that
 * row's JSONObject to the callback. setAnimation plays a slide-in animation only for rows further
 * down than any animated before, tracked in lastPosition.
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
import com.melvelin.utils.Utils_Date;

public class Adapter_TalkIE extends BaseAdapter {
    private JSONArray list;
    private LayoutInflater inflater;
    private CallBack_ItemButton callBackItemButton;

    private Context context;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate first.
     */
    private int lastPosition = -1;

    public Adapter_TalkIE(Context context, JSONArray list, CallBack_ItemButton callBackItemButton) {
        this.context = context;
        this.list = list;
        this.callBackItemButton = callBackItemButton;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        // A fresh row is inflated on every call, so the passed-in view is not reused; attaching to
        // the parent is left to the list.
        view = inflater.inflate(R.layout.adapter_all_talkie, arg2, false);


        final JSONObject jsonObject = this.list.getJSONObject(position);

        final ViewHolder holder = new ViewHolder(view);

        holder.tv_left_top.setText(jsonObject.getString("user_carlicense") + "    " + jsonObject.getString("user_realname") );

        // time_create is read as seconds and multiplied by 1000 to give getCurrentTime
        // milliseconds.
        holder.tv_left_bottom.setText(Utils_Date.getCurrentTime(jsonObject.getLongValue("time_create") * 1000));

        // Numbers count down from the list size, so with 5 items position 0 shows No:5 and
        // position 4 shows No:1.
        holder.tv_left.setText("No:" + (list.size() - position));

        holder.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBackItemButton.onMeClick(1, jsonObject);
            }
        });


        return view;
    }


    /**
     * lastPosition moves only on a new maximum, so scrolling back up shows earlier rows without
     * replaying the animation.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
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

    public class ViewHolder {
        private FrameLayout ll_content;
        private TextView tv_left;
        private TextView tv_left_bottom;
        private TextView tv_left_top;

        public ViewHolder(View view) {
            tv_left = view.findViewById(R.id.tv_left);
            tv_left_top = view.findViewById(R.id.tv_right_top);
            tv_left_bottom = view.findViewById(R.id.tv_right_bottom);
            ll_content = view.findViewById(R.id.ll_content);
        }
    }

}
