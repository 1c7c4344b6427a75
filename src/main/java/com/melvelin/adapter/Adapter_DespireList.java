/*
 * Lists lock and unlock records from a fastjson array, one JSONObject per row. getView compares
 * each record's time_unlock, in seconds, with the current time in seconds. A record still in force
 * is labelled "执行中" in black, and one whose unlock time has passed is labelled "已完成" in grey.
 * Records with is_reverse 1 also get "【恶意】" appended to the status. The constructor sets up the
 * Universal Image Loader singleton and display options. Every row tap sends code 1 and the record
 * to the CallBack_ItemButton.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_Date;

/**
 * 锁定解锁列表
 */
public class Adapter_DespireList extends BaseAdapter {
    private final String tag = "Adapter_OrderList";
    private JSONArray list;
    private LayoutInflater inflater;
    private Context context;
    private CallBack_ItemButton callBackItemButton;
    /**
     * Process-wide singleton from ImageLoader.getInstance, initialised in the constructor with the
     * default configuration for this context.
     */
    private ImageLoader imageLoader;
    /**
     * The same placeholder drawable is used while loading, for an empty URI and on failure. Loaded
     * images are cached both in memory and on disk.
     */
    private DisplayImageOptions options;

    public Adapter_DespireList(Context context, JSONArray list, CallBack_ItemButton callBackItemButton) {
        this.context = context;
        this.list = list;
        this.callBackItemButton = callBackItemButton;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zz_common_nanpi) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.zz_common_nanpi) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.zz_common_nanpi) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build();
    }

    /**
     * Shows the bottom-in animation only for positions greater than lastPosition, which is
     * declared further down; Java field order does not affect this.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_bottom_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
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

    /**
     * Starts at -1 so position 0 is animated.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, and every text colour is set explicitly on both paths
        // anyway.
        convertView = inflater.inflate(R.layout.adapter_despirelist, parent, false);
        final JSONObject beanDespire = list.getJSONObject(position);

        ViewHolder vh = new ViewHolder(convertView);
        String despire_status;
        // Both branches apply the same colour and status rules; is_reverse 1 differs only by the
        // appended marker.
        if (beanDespire.getIntValue("is_reverse") == 1){
            // The wall-clock milliseconds are divided by 1000 to match the seconds in time_unlock.
            // For example, at 1000500 ms the current value is 1000, so time_unlock 1001 is active
            // while time_unlock 1000 is not strictly greater and counts as finished.
            if (beanDespire.getLongValue("time_unlock") > System.currentTimeMillis() / 1000){
                // These are opaque ARGB values: 0xFF000000 is black and 0xFF888888 is grey.
                vh.tv_user_carlicense.setTextColor(0xFF000000);
                vh.adapter_despire_sn.setTextColor(0xFF000000);
                vh.adapter_despire_tv.setTextColor(0xFF000000);
            }else {
                vh.tv_user_carlicense.setTextColor(0xFF888888);
                vh.adapter_despire_sn.setTextColor(0xFF888888);
                vh.adapter_despire_tv.setTextColor(0xFF888888);
            }
            // The current time is read again here, separately from the colour check above.
            despire_status = beanDespire.getLongValue("time_unlock") > System.currentTimeMillis() / 1000
                    ? "执行中" : "已完成";
            despire_status += "【恶意】";
        }else {
            if (beanDespire.getLongValue("time_unlock") > System.currentTimeMillis() / 1000){
                vh.tv_user_carlicense.setTextColor(0xFF000000);
                vh.adapter_despire_sn.setTextColor(0xFF000000);
                vh.adapter_despire_tv.setTextColor(0xFF000000);
            }else {
                vh.tv_user_carlicense.setTextColor(0xFF888888);
                vh.adapter_despire_sn.setTextColor(0xFF888888);
                vh.adapter_despire_tv.setTextColor(0xFF888888);
            }
            despire_status = beanDespire.getLongValue("time_unlock") > System.currentTimeMillis() / 1000
                    ? "执行中" : "已完成";
        }

        vh.tv_user_carlicense.setText(beanDespire.getString("user_carlicense"));
        // The order id is wrapped in full-width brackets, followed by two spaces and the computed
        // status.
        vh.adapter_despire_sn.setText("系统单号（" + beanDespire.getString("order_id") + "）" + "  " + despire_status);
        // Both timestamps are stored in seconds and scaled by 1000 before formatting, for example
        // 7 becomes 7000.
        vh.adapter_despire_tv.setText(
                "锁定（" + Utils_Date.getCurrentDateTimeSimple(beanDespire.getLongValue("time_frozen") * 1000) + "）"
                + "  "
                + "解锁（" + Utils_Date.getCurrentDateTimeSimple(beanDespire.getLongValue("time_unlock") * 1000) + "）");

        // Every row is clickable regardless of its status, and it passes the captured record.
        vh.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackItemButton.onMeClick(1, beanDespire);
            }
        });

        return convertView;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    /**
     * Holds the row frame and its three text views, looked up once for each inflated row.
     */
    public class ViewHolder {
        private FrameLayout ll_content;
        private TextView adapter_despire_sn,
                adapter_despire_tv,
                tv_user_carlicense;

        public ViewHolder(View v) {
            ll_content = (FrameLayout) v.findViewById(R.id.ll_content);
            adapter_despire_sn = (TextView) v.findViewById(R.id.adapter_despire_sn);
            adapter_despire_tv = (TextView) v.findViewById(R.id.adapter_despire_tv);
            tv_user_carlicense = (TextView) v.findViewById(R.id.tv_user_carlicense);

        }
    }

}
