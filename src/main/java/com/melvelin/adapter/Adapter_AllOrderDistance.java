/*
 * Adapter for the driver's order-distance statistics, one JSONObject per row. getView picks one of
 * two row layouts by whether the item has num_today. It fills car plate, accept distance and
 * accept seconds, and adds today's order count only for the newer layout. A row tap is reported to
 * the callback with code 1 and the item.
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
import com.melvelin.utils.Util_Distribution;

import java.util.HashMap;

/**
 * 代驾司机-流水统计-接单距离统计
 * 
 */
public class Adapter_AllOrderDistance extends BaseAdapter {

	private int lastPosition = -1;
	private Context context;
	private JSONArray list;
	private LayoutInflater inflater;
	private CallBack_ItemButton callBack_itemButton;


	public Adapter_AllOrderDistance(Context context, JSONArray list, CallBack_ItemButton callBack_itemButton){
		this.context=context;
		this.list=list;
		this.callBack_itemButton=callBack_itemButton;
		inflater=LayoutInflater.from(context);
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject item = list.getJSONObject(position);

		// The key's presence, not its value, selects the layout; the same test below decides
		// whether tv_num_today is written, so it is filled only when this branch chose the newer
		// layout.
		if(item.containsKey("num_today")){//新的司机接单距离统计
			convertView = inflater.inflate(R.layout.adapter_all_order_distance_new,parent,false);
		}else{//旧的司机接单距离统计
			convertView = inflater.inflate(R.layout.adapter_all_order_distance,parent,false);
		}
		ViewHolder holder=new ViewHolder(convertView);
		// The label text is taken from the map under distance_seckill_order; a map without that
		// key gives null, which string concatenation shows as the text null.
		HashMap<String, String> distanceStrings=Util_Distribution.showFinishOrderDistanceStr(item);//转化为：米、公里等格式
		String distance_seckill_order=distanceStrings.get("distance_seckill_order");//距离描述


		holder.tv_user_carlicense.setText(item.getString("user_carlicense"));
		holder.tv_distance_seckill_order.setText("接单距离："+distance_seckill_order);
		// The seconds value is shown as given, e.g. user_time_cha 12 becomes 接单秒数：12 秒.
		holder.tv_user_time_cha.setText("接单秒数："+item.getString("user_time_cha")+" 秒");
		if(item.containsKey("num_today")){//新的司机接单距离统计
			holder.tv_num_today.setText("今日接单："+item.getString("num_today")+" 单");

		}
		holder.ll_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The whole item is passed, so the receiver sees every field of the row, not only
				// the displayed ones.
				callBack_itemButton.onMeClick(1,item);
			}
		});
		return convertView;
	}
	private void setAnimation(View view, int position) {
		if (position > lastPosition) {
			Animation animation = AnimationUtils.loadAnimation(view.getContext(),R.anim.item_bottom_in);
			view.startAnimation(animation);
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
        private TextView tv_user_carlicense;//车牌号码
		private TextView tv_distance_seckill_order;//接单距离
		private TextView tv_user_time_cha;//订单时间间隔
		private TextView tv_num_today;//今日接单 单

		private FrameLayout ll_content;

		public ViewHolder(View view) {
			ll_content=(FrameLayout)view.findViewById(R.id.ll_content);
			tv_user_carlicense=(TextView)view.findViewById(R.id.tv_user_carlicense);
			tv_distance_seckill_order=(TextView)view.findViewById(R.id.tv_distance_seckill_order);
			tv_user_time_cha=(TextView)view.findViewById(R.id.tv_user_time_cha);
			tv_num_today=(TextView)view.findViewById(R.id.tv_num_today);
		}
	}

}
