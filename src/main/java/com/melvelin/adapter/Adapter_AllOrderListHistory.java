/*
 * Adapter for a driver's order history, one JSONObject per row. getView turns order type codes
 * into labels, formats the second-based create and accept times, and treats the string "-1" in a
 * field as absent. An order whose user_id is "-1" shows only its number, type and creation time.
 * An accepted order also shows the plate with accept time, the seconds taken to accept and the
 * accept distance. Each tap sends code 5 and the item, which carries its list position.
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
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_Date;

import java.util.HashMap;

/**
 * 司机历史订单-接单列表
 * 
 */
public class Adapter_AllOrderListHistory extends BaseAdapter {

	private int lastPosition = -1;
	private Context context;
	private JSONArray list;
	private LayoutInflater inflater;
	private CallBack_ItemButton callBack_itemButton;

	public Adapter_AllOrderListHistory(Context context, JSONArray list, CallBack_ItemButton callBack_itemButton){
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
		convertView = inflater.inflate(R.layout.adapter_all_order_list_history,parent,false);
		final JSONObject item = list.getJSONObject(position);
		MyLogger.log("订单信息："+item.toJSONString());
		ViewHolder holder=new ViewHolder(convertView);
		// Unknown order_type codes, including a missing one read as 0, keep this default label.
		String order_type="公众号";
		HashMap<String, String> distanceStrings=Util_Distribution.showFinishOrderDistanceStr(item);//转化为：米、公里等格式
		int order_type_id=item.getIntValue("order_type");//订单类型：1:电话订单;2:公众号订单;3:小程序订单
		switch (order_type_id){
			case 1:order_type="电话订单";break;
			case 2:order_type="公众号";break;
			case 3:order_type="小程序";break;
		} 
		String distance_seckill_order=distanceStrings.get("distance_seckill_order");
		String user_carlicense="-1".equals(item.getString("user_carlicense"))?"":item.getString("user_carlicense");
		// Times arrive as epoch seconds and are multiplied by 1000 to give the milliseconds
		// Utils_Date formats.
		String time_create=Utils_Date.getCurrentTime(item.getLongValue("time_create")*1000);
		// A real accept time is wrapped in full-width parentheses so it can follow the plate
		// directly, e.g. plate P becomes P（formatted time）; -1 gives an empty string.
		String time_accept="-1".equals(item.getString("time_accept"))?"":"（"+Utils_Date.getCurrentTime(item.getLongValue("time_accept")*1000)+"）";
		// e.g. user_time_cha 30 gives 听单后 30 秒接单, while -1 gives an empty line.
		String user_time_cha="-1".equals(item.getString("user_time_cha"))?"":"听单后 "+item.getString("user_time_cha")+" 秒接单";

		// user_id "-1" marks an order nobody took; the three right-hand texts are cleared
		// explicitly.
		if("-1".equals(item.getString("user_id"))){//未被接的订单
			holder.tv_left.setText("No "+item.getString("serialnumber")+"\n"+order_type+"\n"+time_create);
			holder.tv_right_top.setText("");
			holder.tv_right_center.setText("");
			holder.tv_right_bottom.setText("");
		}else{//被接的订单
			holder.tv_left.setText("No "+item.getString("serialnumber")+"\n"+order_type+"\n"+time_create);
			holder.tv_right_top.setText(user_carlicense+time_accept);
			holder.tv_right_center.setText(user_time_cha);
			holder.tv_right_bottom.setText("接单距离 "+distance_seckill_order);
		}
		// Writes the row index into the item object held in the list, rewritten on every bind, so
		// the object handed to the callback carries its current position.
		item.put("adapter_position",position);
		holder.ll_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callBack_itemButton.onMeClick(5,item);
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
        private TextView tv_left;//No+接单序号序列号
		private TextView tv_right_top;//车牌+抢单时间。未抢时间为空则不显示
		private TextView tv_right_center;//听单后 30 秒接单
		private TextView tv_right_bottom;//接单距离 3公里

		private FrameLayout ll_content;

		public ViewHolder(View view) {
			ll_content=(FrameLayout)view.findViewById(R.id.ll_content);
			tv_left=(TextView)view.findViewById(R.id.tv_left);
			tv_right_top=(TextView)view.findViewById(R.id.tv_right_top);
			tv_right_center=(TextView)view.findViewById(R.id.tv_right_center);
			tv_right_bottom=(TextView)view.findViewById(R.id.tv_right_bottom);
		}
	}

}
