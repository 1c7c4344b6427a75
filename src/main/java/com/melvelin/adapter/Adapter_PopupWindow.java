/*
 * Binds a JSONArray of route entries to popup rows, each showing the entry's "name" plus a
 * duration in minutes taken from the first and last points of its "path" array. Rows are reused
 * through a tagged ViewHolder. The row whose index equals mSelect is tinted with the accent color
 * and every other row is white. changeSelected moves that highlight and redraws the list, and a
 * tap on a row passes its index and path to the callback.
 */
package com.melvelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Util_Distribution;

public class Adapter_PopupWindow extends BaseAdapter {
    private JSONArray list;
    private LayoutInflater inflater;
    private CallBack_ItemButton clickCallBack;
    private Context context;
    /**
     * Index of the highlighted row; it starts at 0, so the first row is highlighted until
     * changeSelected picks another.
     */
    private int mSelect;

    public Adapter_PopupWindow(Context context, JSONArray list, CallBack_ItemButton clickCallBack) {
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.clickCallBack = clickCallBack;
        this.context = context;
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
        ViewHolder holder = null;

        JSONObject jsonObject = list.getJSONObject(position);
        final JSONArray path = jsonObject.getJSONArray("path");
        int line_count = path.size();
        double seconds = 0;
        // Needs at least two points. Index 5 of each point is parsed as a long, and last minus
        // first is divided by 1000 and then by 60, e.g. 0 and 150000 give 150 and then 150 / 60 =
        // 2.5 before util_double.
        if (line_count > 1) {
            long s_l = Long.valueOf(path.getJSONArray(line_count - 1).getString(5)); //返回的数据内
            long s_f = Long.valueOf(path.getJSONArray(0).getString(5)); //返回的数据内
            long milliseconds = s_l - s_f;
            seconds = milliseconds / 1000;
            seconds = Util_Distribution.util_double(seconds / 60);
        }
        // An empty or single-point path, or equal first and last times, leaves seconds at 0, so
        // the row shows only the name.
        String string_seconds = seconds == 0 ? "" : "（" + seconds + "分钟）";
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_popwindow, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The color is set on every bind, in both branches, because a recycled row may still carry
        // the color of the row it showed before.
        if (mSelect == position) {
            holder.tv_title.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            holder.tv_title.setTextColor(context.getResources().getColor(R.color.white));
        }
        holder.tv_title.setText(jsonObject.getString("name") + string_seconds);
        // The listener is replaced on each bind so that it captures this row's position and path,
        // not those of the row the view was first built for.
        holder.ll_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickCallBack.onMeClick(position, path);
            }

        });
        return view;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    public void changeSelected(int position) { //刷新方法
        // Redraws only when the selection actually changes; a repeated call for the current row
        // does nothing.
        if (position != mSelect) {
            mSelect = position;
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        public TextView tv_title;

        public LinearLayout ll_content;

        public ViewHolder(View view) {
            ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
        }

    }
}
