/*
 * Adapter that shows a fastjson array of items, each rendered as a title and a content text in its
 * own row. getView inflates a new row on every call and binds it through a ViewHolder built just
 * for that row. setAnimation keeps the highest position it has animated in lastPosition, so each
 * position slides in at most once.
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

public class Adapter_Institution extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private JSONArray list;
	private int lastPosition = -1;

	public Adapter_Institution(Context context, JSONArray list) {
		super();
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
		// The passed convertView is replaced, so each call inflates a fresh row and recycled rows
		// are never reused.
		convertView = inflater
				.inflate(R.layout.adapter_institution, parent, false);
		JSONObject jsonObject = list.getJSONObject(position);
		// The holder is not stored as a tag; the lookups run again on every call, because the row
		// is new each time anyway.
		ViewHolder holder = new ViewHolder(convertView);
		holder.adapter_institution_title.setText(jsonObject
				.getString("title"));
		holder.adapter_institution_content.setText(jsonObject
				.getString("content"));
		return convertView;
	}
	
	/**
	 * Runs the item_bottom_in animation only for positions beyond the highest one animated so far;
	 * lastPosition starts at -1 so position 0 qualifies, and scrolling back up to positions 0–4
	 * after 5 has animated plays nothing.
	 */
	private void setAnimation(View viewToAnimate, int position) {
		if (position > lastPosition) {
			Animation animation = AnimationUtils.loadAnimation(
					viewToAnimate.getContext(), R.anim.item_bottom_in);
			viewToAnimate.startAnimation(animation);
			lastPosition = position;
		}
	}

	public class ViewHolder {
		private TextView adapter_institution_title;
		private TextView adapter_institution_content;
		private LinearLayout adapter_institution_ll;
		public ViewHolder(View parentView) {
			this.adapter_institution_title = (TextView) parentView
					.findViewById(R.id.adapter_institution_title);
			this.adapter_institution_content = (TextView) parentView
					.findViewById(R.id.adapter_institution_content);
			this.adapter_institution_ll = (LinearLayout) parentView
					.findViewById(R.id.adapter_institution_ll);
		}
	}

	public JSONArray getList() {
		return list;
	}

	/**
	 * Replaces the reference only; the list refreshes only after notifyDataSetChanged is called.
	 */
	public void setList(JSONArray list) {
		this.list = list;
	}

}
