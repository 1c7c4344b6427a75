/*
 * Lays out certificate images two per row, where each list entry is itself a JSONArray of one or
 * two objects carrying title, filepath and url. getView inflates a row and fills the left slot
 * and, when there is one, the right slot. It wires each slot's tap to the supplied callback with
 * code 1 and that slot's object. Images come from a local file when filepath is non-empty,
 * otherwise through the shared ImageLoader. setList swaps the backing array, and the ListView
 * shows it only after notifyDataSetChanged.
 */
package com.melvelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.RoundImageView;

public class Adapter_AllCertificate extends BaseAdapter {

	private int lastPosition = -1;
	private Context context;
	private JSONArray list;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private CallBack_ItemButton callBackItemButton;

	public Adapter_AllCertificate(Context context,JSONArray list,ImageLoader imageLoader,CallBack_ItemButton callBackItemButton){
		this.context=context;
		this.list=list;
		this.imageLoader=imageLoader;
		this.callBackItemButton=callBackItemButton;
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
		// A new row is inflated on every call and convertView is not reused, so nothing from a
		// previously bound row carries over.
		convertView = inflater.inflate(R.layout.adapter_all_certificate,parent,false);
		// Each entry must be a JSONArray holding one or two slot objects, left first.
		final JSONArray arrayItem = list.getJSONArray(position);
		ViewHolder holder=new ViewHolder(convertView);
		// With one item the right slot is INVISIBLE rather than GONE, so it keeps its space in the
		// layout and the left tile does not stretch.
		if(arrayItem.size()==1){
			holder.ll_content1.setVisibility(View.VISIBLE);
			holder.ll_content2.setVisibility(View.INVISIBLE);
			final JSONObject leftObject = arrayItem.getJSONObject(0);
			holder.tv_title1.setText(leftObject.getString("title"));
			// A non-empty filepath wins over url and is decoded from storage; otherwise an
			// http-prefixed url loads as is and any other url is appended to the
			// SP_choose_base_url base, e.g. base B with url upload/a.jpg loads B + upload/a.jpg.
			if(!"".equals(leftObject.getString("filepath"))){
				Bitmap bitmap = BitmapFactory.decodeFile(leftObject.getString("filepath"));//从本地取图片(在sdcard中获取)
				holder.iv_picture1.setImageBitmap(bitmap);
			}else{
				if(leftObject.getString("url").startsWith("http")){
					imageLoader.displayImage(leftObject.getString("url"),holder.iv_picture1);
				}else{
					imageLoader.displayImage(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","")+leftObject.getString("url"),holder.iv_picture1);
				}
			}
			holder.ll_content1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callBackItemButton.onMeClick(1,leftObject);
				}
			});
		}
		// Two items fill both slots by the same file-or-url rule; an entry of any other size
		// leaves the inflated layout with its defaults.
		if(arrayItem.size()==2){
			holder.ll_content1.setVisibility(View.VISIBLE);
			holder.ll_content2.setVisibility(View.VISIBLE);
			final JSONObject leftObject = arrayItem.getJSONObject(0);
			final JSONObject rightObject = arrayItem.getJSONObject(1);
			holder.tv_title1.setText(leftObject.getString("title"));
			holder.tv_title2.setText(rightObject.getString("title"));
			if(!"".equals(leftObject.getString("filepath"))){
				Bitmap bitmap = BitmapFactory.decodeFile(leftObject.getString("filepath"));//从本地取图片(在sdcard中获取)
				holder.iv_picture1.setImageBitmap(bitmap);
			}else{
				if(leftObject.getString("url").startsWith("http")){
					imageLoader.displayImage(leftObject.getString("url"),holder.iv_picture1);
				}else{
					imageLoader.displayImage(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","")+leftObject.getString("url"),holder.iv_picture1);
				}
			}
			if(!"".equals(rightObject.getString("filepath"))){
				Bitmap bitmap = BitmapFactory.decodeFile(rightObject.getString("filepath"));//从本地取图片(在sdcard中获取)
				holder.iv_picture2.setImageBitmap(bitmap);
			}else{
				if(rightObject.getString("url").startsWith("http")){
					imageLoader.displayImage(rightObject.getString("url"),holder.iv_picture2);
				}else{
					imageLoader.displayImage(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","")+rightObject.getString("url"),holder.iv_picture2);
				}
			}


			holder.ll_content1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callBackItemButton.onMeClick(1,leftObject);
				}
			});
			// Both slots report code 1, so the callback tells them apart only by the object
			// passed.
			holder.ll_content2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callBackItemButton.onMeClick(1,rightObject);
				}
			});
		}
		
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
	/**
	 * Holds the two image, title and tap-target views of one row; it is built anew on every
	 * getView call and not stored on the view.
	 */
	public class ViewHolder {
        private RoundImageView iv_picture1;
        private RoundImageView iv_picture2;
        private TextView tv_title1;
        private TextView tv_title2;
        private FrameLayout ll_content1;
        private FrameLayout ll_content2;

        public ViewHolder(View view) {
            iv_picture1=(RoundImageView)view.findViewById(R.id.iv_picture1);
            iv_picture2=(RoundImageView)view.findViewById(R.id.iv_picture2);
            tv_title1=(TextView)view.findViewById(R.id.tv_title1);
            tv_title2=(TextView)view.findViewById(R.id.tv_title2);
            ll_content1=(FrameLayout)view.findViewById(R.id.ll_content1);
            ll_content2=(FrameLayout)view.findViewById(R.id.ll_content2);
        }
    }
}
