/*
 * Adapter that binds a fastjson array of order objects to list rows and decides, for each row,
 * which texts, which colour and which one of six image buttons to show. getView reuses rows
 * through a ViewHolder stored as the view tag, fills in missing defaults on the order object
 * itself, formats the display strings, and then picks a branch from three things: is_cancel,
 * whether user_id is -1, and whether user_id matches the id in the cached user record. Shared
 * orders also depend on a stored preference flag. Clicks are not handled here: each one is passed
 * to CallBack_ItemButton.onMeClick with a numeric code and the order object.
 */
package com.melvelin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;

import java.util.HashMap;

public class Adapter_HomeOrder extends BaseAdapter {

	private LayoutInflater inflater;
	private CallBack_ItemButton callBackItemButton;
	private Activity activity;
	private JSONArray list;
	/**
	 * Parsed once, when the adapter is created, from the JSON string saved under "SP_user"; if
	 * that preference changes later, this instance keeps comparing user_id against the old id.
	 */
	private JSONObject beanUser = JSONObject
			.parseObject(Utils_SharedPreferences.getPreferences().getString(
					"SP_user", ""));

	/**
	 * The array is kept by reference, so edits made by the caller to the same JSONArray show up on
	 * the next redraw; the inflater is taken from the activity for row creation.
	 */
	public Adapter_HomeOrder(Activity activity, JSONArray list,
			CallBack_ItemButton callBackItemButton) {
		super();
		this.list = list;
		this.callBackItemButton = callBackItemButton;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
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
		// The row position is used as the id, so ids are not stable when orders are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final JSONObject beanOrder = list.getJSONObject(position);
		MyLogger.log("item:" + beanOrder.toJSONString());
		// Whole seconds, to match time_create, which is stored in seconds (it is multiplied by
		// 1000 before being formatted as a date).
		long nowSeconds = System.currentTimeMillis() / 1000L;
		// findViewById runs only when a row is first inflated; a recycled row gets its holder back
		// from the tag and may still show the previous order's texts and button states until the
		// branches below overwrite them.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_home_order, parent,
					false);
			holder.ll_layout_left = (LinearLayout) convertView
					.findViewById(R.id.ll_layout_left);
			holder.left_tv_1 = (TextView) convertView
					.findViewById(R.id.left_tv_1);
			holder.left_tv_2 = (TextView) convertView
					.findViewById(R.id.left_tv_2);

			holder.ll_layout_middle = (LinearLayout) convertView
					.findViewById(R.id.ll_layout_middle);
			holder.middle_tv_1 = (TextView) convertView
					.findViewById(R.id.middle_tv_1);
			holder.middle_tv_2 = (TextView) convertView
					.findViewById(R.id.middle_tv_2);
			holder.middle_tv_3 = (TextView) convertView
					.findViewById(R.id.middle_tv_3);

			holder.ll_layout_right = (FrameLayout) convertView
					.findViewById(R.id.ll_layout_right);
			holder.bt_seckill_order = (AppCompatImageView) convertView
					.findViewById(R.id.bt_seckill_order);
			holder.bt_seckill_order_cant = (AppCompatImageView) convertView
					.findViewById(R.id.bt_seckill_order_cant);
			holder.bt_call_driver = (AppCompatImageView) convertView
					.findViewById(R.id.bt_call_driver);
			holder.bt_call_passenger = (AppCompatImageView) convertView
					.findViewById(R.id.bt_call_passenger);
			holder.bt_call_public = (AppCompatImageView) convertView
					.findViewById(R.id.bt_call_public);
			holder.bt_order_cancel = (AppCompatImageView) convertView
					.findViewById(R.id.bt_order_cancel);
			holder.middle_tv_bottom = (TextView) convertView
					.findViewById(R.id.middle_tv_bottom);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The defaults are written into the shared order object, not a copy, so they persist in
		// the list. The is_play_voice default is needed: getInteger would otherwise return null,
		// and the "!= 1" test in the first-row check would throw when unboxing it.
		if (!beanOrder.containsKey("distance_seckill_order")) {
			beanOrder.put("distance_seckill_order", "-1");
		}
		if (!beanOrder.containsKey("is_play_voice")) {
			beanOrder.put("is_play_voice", "0");
		}

		// Of the returned map only the "distance_seckill_order" entry is read; the -1 default
		// above guarantees the key exists before this call reads the order.
		HashMap<String, String> map = Util_Distribution
				.showFinishOrderDistanceStr(beanOrder);
		String val_serialnumber = "No:" + beanOrder.getString("serialnumber");
		// "-1" is the sentinel for "no value" in user_time_cha and user_carlicense; it becomes an
		// empty string so the row shows nothing.
		String val_user_time_cha = "-1".equals(beanOrder
				.getString("user_time_cha")) ? "" : beanOrder
				.getString("user_time_cha");
		String val_user_carlicense = "-1".equals(beanOrder
				.getString("user_carlicense")) ? "" : beanOrder
				.getString("user_carlicense");
		// time_create arrives as a seconds string; Long.valueOf throws NumberFormatException if it
		// is missing or not numeric, and the value is scaled to milliseconds for formatting.
		String val_time_create = Utils_Date.getCurrentTime(Long
				.valueOf(beanOrder.getString("time_create")) * 1000);
		String val_distance_seckill_order = map.get("distance_seckill_order");
		String val_passenger_location = beanOrder
				.getString("passenger_location");
		MyLogger.log("val_passenger_location:" + val_passenger_location);
		// The response time is capped for display: "12" becomes "12 秒", "45" becomes "30+ 秒", and
		// an empty value stays empty. A non-numeric, non-empty value makes parseInt throw.
		if (!"".equals(val_user_time_cha)
				&& Integer.parseInt(val_user_time_cha) > 30) {
			val_user_time_cha = "30+ 秒";
		} else if (!"".equals(val_user_time_cha)) {
			val_user_time_cha = val_user_time_cha + " 秒";
		}

		// 未取消的单
		if (beanOrder.getIntValue("is_cancel") == 0) {
			// 已被抢的单
			if (beanOrder.getLongValue("user_id") != -1) {

				// 自己单子
				if (beanOrder.getLongValue("user_id") == beanUser
						.getLongValue("id")) {
					// Own claimed order: all texts use the order_selft colour, and only the
					// call-passenger button is shown.
					holder.left_tv_1.setTextColor(activity.getResources()
							.getColor(R.color.order_selft));
					holder.left_tv_1.setText(val_serialnumber);
					holder.left_tv_2.setTextColor(activity.getResources()
							.getColor(R.color.order_selft));
					holder.left_tv_2.setText(val_user_time_cha);

					holder.middle_tv_1.setTextColor(activity.getResources()
							.getColor(R.color.order_selft));
					holder.middle_tv_1.setText(val_user_carlicense);
					holder.middle_tv_2.setTextColor(activity.getResources()
							.getColor(R.color.order_selft));
					holder.middle_tv_2.setText(val_time_create);
					holder.middle_tv_3.setTextColor(activity.getResources()
							.getColor(R.color.order_selft));
					holder.middle_tv_3.setText(val_distance_seckill_order);

					// Each branch sets all six button visibilities explicitly; otherwise a
					// recycled row could keep a button from the order it showed before.
					holder.bt_seckill_order.setVisibility(View.GONE);
					holder.bt_seckill_order_cant.setVisibility(View.GONE);
					holder.bt_call_driver.setVisibility(View.GONE);
					holder.bt_call_passenger.setVisibility(View.VISIBLE);
					holder.bt_call_public.setVisibility(View.GONE);
					holder.bt_order_cancel.setVisibility(View.GONE);

					holder.middle_tv_bottom.setText(val_passenger_location);
					holder.middle_tv_bottom.setTextColor(activity
							.getResources().getColor(R.color.order_selft));
				}

				// 别人的单
				if (beanOrder.getLongValue("user_id") != beanUser
						.getLongValue("id")) {
					// 有共享标记
					if (beanOrder.containsKey("is_share")) {
						// 共享单
						if (beanOrder.getIntValue("is_share") == 1) {
							// 已开启共享乘客配置
							if (Utils_SharedPreferences.getPreferences(activity)
									.contains("APK_CONF_IS_SHARE_PASSENGER")
									&& Integer.parseInt(Utils_SharedPreferences
											.getPreferences().getString(
													"APK_CONF_IS_SHARE_PASSENGER",
													"0")) == 1) {
								// Another driver's shared order while the preference flag is on:
								// same layout as an own order, but in black. The flag is stored as
								// a string and is parsed only when the key exists, so an absent
								// key falls through to the public-call layout below.
								holder.left_tv_1.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.left_tv_1.setText(val_serialnumber);
								holder.left_tv_2.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.left_tv_2.setText(val_user_time_cha);

								holder.middle_tv_1.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_1
										.setText(val_user_carlicense);
								holder.middle_tv_2.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_2.setText(val_time_create);
								holder.middle_tv_3.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_3
										.setText(val_distance_seckill_order);

								holder.bt_seckill_order
										.setVisibility(View.GONE);
								holder.bt_seckill_order_cant
										.setVisibility(View.GONE);
								holder.bt_call_driver.setVisibility(View.GONE);
								holder.bt_call_passenger
										.setVisibility(View.VISIBLE);
								holder.bt_call_public.setVisibility(View.GONE);
								holder.bt_order_cancel.setVisibility(View.GONE);

								holder.middle_tv_bottom
										.setText(val_passenger_location);
								holder.middle_tv_bottom.setTextColor(activity
										.getResources().getColor(R.color.black));
							} else {
								// Shared order with the preference flag off or missing: only the
								// bt_call_public button is shown.
								holder.left_tv_1.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.left_tv_1.setText(val_serialnumber);
								holder.left_tv_2.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.left_tv_2.setText(val_user_time_cha);

								holder.middle_tv_1.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_1
										.setText(val_user_carlicense);
								holder.middle_tv_2.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_2.setText(val_time_create);
								holder.middle_tv_3.setTextColor(activity
										.getResources().getColor(R.color.black));
								holder.middle_tv_3
										.setText(val_distance_seckill_order);

								holder.bt_seckill_order
										.setVisibility(View.GONE);
								holder.bt_seckill_order_cant
										.setVisibility(View.GONE);
								holder.bt_call_driver.setVisibility(View.GONE);
								holder.bt_call_passenger
										.setVisibility(View.GONE);
								holder.bt_call_public.setVisibility(View.VISIBLE);
								holder.bt_order_cancel.setVisibility(View.GONE);

								holder.middle_tv_bottom
										.setText(val_passenger_location);
								holder.middle_tv_bottom.setTextColor(activity
										.getResources().getColor(R.color.black));
							}
						}

						// 非共享单
						if (beanOrder.getIntValue("is_share") == 0) {
							// Another driver's order that is explicitly not shared: only the
							// call-driver button is shown.
							holder.left_tv_1.setTextColor(activity
									.getResources().getColor(R.color.black));
							holder.left_tv_1.setText(val_serialnumber);
							holder.left_tv_2.setTextColor(activity
									.getResources().getColor(R.color.black));
							holder.left_tv_2.setText(val_user_time_cha);

							holder.middle_tv_1.setTextColor(activity
									.getResources().getColor(R.color.black));
							holder.middle_tv_1.setText(val_user_carlicense);
							holder.middle_tv_2.setTextColor(activity
									.getResources().getColor(R.color.black));
							holder.middle_tv_2.setText(val_time_create);
							holder.middle_tv_3.setTextColor(activity
									.getResources().getColor(R.color.black));
							holder.middle_tv_3
									.setText(val_distance_seckill_order);

							holder.bt_seckill_order.setVisibility(View.GONE);
							holder.bt_seckill_order_cant
									.setVisibility(View.GONE);
							holder.bt_call_driver.setVisibility(View.VISIBLE);
							holder.bt_call_passenger.setVisibility(View.GONE);
							holder.bt_call_public.setVisibility(View.GONE);
							holder.bt_order_cancel.setVisibility(View.GONE);

							holder.middle_tv_bottom
									.setText(val_passenger_location);
							holder.middle_tv_bottom.setTextColor(activity
									.getResources().getColor(R.color.black));
						}
					}

					// 无共享标记
					if (!beanOrder.containsKey("is_share")) {
						// Orders with no is_share key are treated like non-shared ones and show
						// the call-driver button.
						holder.left_tv_1.setTextColor(activity.getResources()
								.getColor(R.color.black));
						holder.left_tv_1.setText(val_serialnumber);
						holder.left_tv_2.setTextColor(activity.getResources()
								.getColor(R.color.black));
						holder.left_tv_2.setText(val_user_time_cha);

						holder.middle_tv_1.setTextColor(activity
								.getResources().getColor(R.color.black));
						holder.middle_tv_1.setText(val_user_carlicense);
						holder.middle_tv_2.setTextColor(activity
								.getResources().getColor(R.color.black));
						holder.middle_tv_2.setText(val_time_create);
						holder.middle_tv_3.setTextColor(activity
								.getResources().getColor(R.color.black));
						holder.middle_tv_3.setText(val_distance_seckill_order);

						holder.bt_seckill_order.setVisibility(View.GONE);
						holder.bt_seckill_order_cant.setVisibility(View.GONE);
						holder.bt_call_driver.setVisibility(View.VISIBLE);
						holder.bt_call_passenger.setVisibility(View.GONE);
						holder.bt_call_public.setVisibility(View.GONE);
						holder.bt_order_cancel.setVisibility(View.GONE);

						holder.middle_tv_bottom.setText(val_passenger_location);
						holder.middle_tv_bottom.setTextColor(activity
								.getResources().getColor(R.color.black));
					}
				}
			}

			// 没人抢的单
			if (beanOrder.getLongValue("user_id") == -1) {
				// Unclaimed order: there is no response time or licence yet, so the creation time
				// moves to middle_tv_1 and the other slots are cleared. This stops a recycled row
				// from showing stale values.
				holder.left_tv_1.setTextColor(activity.getResources().getColor(
						R.color.black));
				holder.left_tv_1.setText(val_serialnumber);
				holder.left_tv_2.setTextColor(activity.getResources().getColor(
						R.color.black));
				holder.left_tv_2.setText("");
				holder.middle_tv_1.setTextColor(activity.getResources()
						.getColor(R.color.black));
				holder.middle_tv_1.setText(val_time_create);
				holder.middle_tv_2.setTextColor(activity.getResources().getColor(
						R.color.black));
				holder.middle_tv_2.setText("");
				holder.middle_tv_3.setTextColor(activity.getResources().getColor(
						R.color.black));
				holder.middle_tv_3.setText("");

				// Only the top row can show the disabled grab button. That happens when its voice
				// prompt has not played (is_play_voice not 1) and it was created at most 15
				// seconds ago. Example: created at 1000 s and drawn at 1010 s gives a difference
				// of 10, so the disabled button shows; drawn at 1016 s gives 16, so the grab
				// button shows. The check runs only when getView runs, so the button switches on
				// the next redraw, not by itself.
				if (position == 0) {
					if (beanOrder.getInteger("is_play_voice") != 1
							&& nowSeconds
									- beanOrder.getLongValue("time_create") <= 15) {
						holder.bt_seckill_order.setVisibility(View.GONE);
						holder.bt_seckill_order_cant.setVisibility(View.VISIBLE);
						holder.bt_call_driver.setVisibility(View.GONE);
						holder.bt_call_passenger.setVisibility(View.GONE);
						holder.bt_call_public.setVisibility(View.GONE);
						holder.bt_order_cancel.setVisibility(View.GONE);
					} else {
						holder.bt_seckill_order.setVisibility(View.VISIBLE);
						holder.bt_seckill_order_cant.setVisibility(View.GONE);
						holder.bt_call_driver.setVisibility(View.GONE);
						holder.bt_call_passenger.setVisibility(View.GONE);
						holder.bt_call_public.setVisibility(View.GONE);
						holder.bt_order_cancel.setVisibility(View.GONE);
					}
				}

				// Every row below the first always gets the active grab button, whatever its age.
				if(position != 0){
					holder.bt_seckill_order.setVisibility(View.VISIBLE);
					holder.bt_seckill_order_cant.setVisibility(View.GONE);
					holder.bt_call_driver.setVisibility(View.GONE);
					holder.bt_call_passenger.setVisibility(View.GONE);
					holder.bt_call_public.setVisibility(View.GONE);
					holder.bt_order_cancel.setVisibility(View.GONE);
				}

				holder.middle_tv_bottom.setText(val_passenger_location);
				holder.middle_tv_bottom.setTextColor(activity.getResources()
						.getColor(R.color.black));
			}
		}

		// 已取消的单
		if (beanOrder.getIntValue("is_cancel") == 1) {
			// 已被抢的单
			if (beanOrder.getLongValue("user_id") != -1) {
				// Cancelled order that had been claimed: it keeps its claim details, uses the
				// cancel colour, and shows only the cancel marker button.
				holder.left_tv_1.setTextColor(activity.getResources().getColor(
						R.color.color_order_cancel));
				holder.left_tv_1.setText(val_serialnumber);
				holder.left_tv_2.setTextColor(activity.getResources().getColor(
						R.color.color_order_cancel));
				holder.left_tv_2.setText(val_user_time_cha);

				holder.middle_tv_1.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_1.setText(val_user_carlicense);
				holder.middle_tv_2.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_2.setText(val_time_create);
				holder.middle_tv_3.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_3.setText(val_distance_seckill_order);

				holder.bt_seckill_order.setVisibility(View.GONE);
				holder.bt_seckill_order_cant.setVisibility(View.GONE);
				holder.bt_call_driver.setVisibility(View.GONE);
				holder.bt_call_passenger.setVisibility(View.GONE);
				holder.bt_call_public.setVisibility(View.GONE);
				holder.bt_order_cancel.setVisibility(View.VISIBLE);

				holder.middle_tv_bottom.setText(val_passenger_location);
				holder.middle_tv_bottom.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
			}

			// 没人抢的单
			if (beanOrder.getLongValue("user_id") == -1) {
				// Cancelled order that was never claimed: the same cleared layout as an open
				// unclaimed order, in the cancel colour, with only the cancel marker shown.
				holder.left_tv_1.setTextColor(activity.getResources().getColor(
						R.color.color_order_cancel));
				holder.left_tv_1.setText(val_serialnumber);
				holder.left_tv_2.setTextColor(activity.getResources().getColor(
						R.color.color_order_cancel));
				holder.left_tv_2.setText("");
				holder.middle_tv_1.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_1.setText(val_time_create);
				holder.middle_tv_2.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_2.setText("");
				holder.middle_tv_3.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
				holder.middle_tv_3.setText("");

				holder.bt_seckill_order.setVisibility(View.GONE);
				holder.bt_seckill_order_cant.setVisibility(View.GONE);
				holder.bt_call_driver.setVisibility(View.GONE);
				holder.bt_call_passenger.setVisibility(View.GONE);
				holder.bt_call_public.setVisibility(View.GONE);
				holder.bt_order_cancel.setVisibility(View.VISIBLE);

				holder.middle_tv_bottom.setText(val_passenger_location);
				holder.middle_tv_bottom.setTextColor(activity.getResources()
						.getColor(R.color.color_order_cancel));
			}
		}

		// Listeners are set again on every bind, because a recycled row would otherwise still
		// report the previous order and position. Codes for open orders: 7 middle area, 1 left
		// area, 2 grab on the first row or 6 on other rows, 3 call driver, 5 for both passenger
		// and public call. The disabled-grab and cancel-marker buttons get no listener here.
		if (beanOrder.getIntValue("is_cancel") == 0) {
			holder.ll_layout_middle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(7, beanOrder);
				}
			});

			holder.ll_layout_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(1, beanOrder);
				}
			});
			holder.bt_seckill_order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position == 0) {
						callBackItemButton.onMeClick(2, beanOrder);
					} else {
						callBackItemButton.onMeClick(6, beanOrder);
					}
				}
			});
			holder.bt_call_driver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(3, beanOrder);
				}
			});

			holder.bt_call_passenger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(5, beanOrder);
				}
			});

			holder.bt_call_public.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(5, beanOrder);
				}
			});
		}

		// 已取消的单
		if (beanOrder.getIntValue("is_cancel") == 1) {
			// For a cancelled order every tappable area forwards code 9, so the receiver gets the
			// order without needing to know which control was pressed.
			holder.ll_layout_middle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(9, beanOrder);
				}
			});

			holder.ll_layout_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(9, beanOrder);
				}
			});
			holder.bt_seckill_order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position == 0) {
						callBackItemButton.onMeClick(9, beanOrder);
					} else {
						callBackItemButton.onMeClick(9, beanOrder);
					}
				}
			});
			holder.bt_call_driver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(9, beanOrder);
				}
			});

			holder.bt_call_passenger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(9, beanOrder);
				}
			});

			holder.bt_call_public.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callBackItemButton.onMeClick(9, beanOrder);
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so that recycled rows skip the lookups.
	 */
	public class ViewHolder {
		private LinearLayout ll_layout_left;
		private TextView left_tv_1;
		private TextView left_tv_2;

		private LinearLayout ll_layout_middle;
		private TextView middle_tv_1;
		private TextView middle_tv_2;
		private TextView middle_tv_3;

		private FrameLayout ll_layout_right;
		private TextView middle_tv_bottom;
		private AppCompatImageView bt_seckill_order;
		private AppCompatImageView bt_seckill_order_cant;
		private AppCompatImageView bt_call_driver;
		private AppCompatImageView bt_call_passenger;
		private AppCompatImageView bt_call_public;
		private AppCompatImageView bt_order_cancel;
	}

	public JSONArray getList() {
		return list;
	}

	/**
	 * Only the reference is swapped; the caller must call notifyDataSetChanged for the list to
	 * redraw with the new orders.
	 */
	public void setList(JSONArray list) {
		this.list = list;
	}

}
