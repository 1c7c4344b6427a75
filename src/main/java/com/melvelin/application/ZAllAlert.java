/*
 * Static helpers that build and show AlertDialogs over a given Activity. Most show one tappable
 * item that starts another screen or dials a number. The distance dialog instead stores the chosen
 * radius and reports it to a callback. The order-abandon and password-change dialogs post JSON to
 * paths under the base URL stored as SP_choose_base_url, and show the server's message as a toast
 * through IRequestCallBack.
 */
package com.melvelin.application;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_VerticalPosition;
import com.melvelin.activity.Activity_VerticalTalkIE;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class ZAllAlert {

	/*
	 * 更改版本
	 * */
	public static void showAlert_ChangeVersion(final Activity activity, final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(new String[]{"点此切换版本"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caller supplies the intent, and the current activity is finished right after
				// starting it, so back does not return here.
				activity.startActivity(intent);
				activity.finish();
			}
		});
		builder.setIcon(R.drawable.ic_launcher);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * 查看位置
	 * */
	public static void showAlert_Position(final Activity activity, final String driver_latitude, final String driver_longitude) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(new String[]{"点此查看车友位置"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, Activity_VerticalPosition.class);
				// The coordinates are passed on unchanged as strings; nothing here checks that
				// they parse as numbers.
				intent.putExtra("driver_latitude", driver_latitude);
				intent.putExtra("driver_longitude", driver_longitude);
				activity.startActivity(intent);

			}
		});
		builder.setIcon(R.drawable.ic_launcher);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * 对讲列表
	 * */
	public static void showAlert_TalkIE(Activity activity, String driver_latitude, String driver_longitude) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(new String[]{"点此查看对讲列表"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, Activity_VerticalTalkIE.class));
			}
		});
		builder.setIcon(R.drawable.ic_launcher);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/*
	* 弃单
	* */
	public static void showAlert_Despire(final Activity activity, String message, final JSONObject jsonCurrentOrder,
										 final JSONObject beanUser, final double driver_latitude, final double driver_longitude) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage(message);
		// The request is sent only from the positive button; the negative button has no listener
		// and just closes the dialog.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "")
								+ "api/despireUser.do", new JSONObject() {
							{
								put("order_id", jsonCurrentOrder.getLongValue("id"));
								put("who_user_id", beanUser.getLongValue("id"));
								put("who_latitude", driver_latitude + "");
								put("who_longitude", driver_longitude + "");
							}
						},
						new IRequestCallBack() {
							@Override
							public void onSuccess(String info, String title) {
								// An empty message shows no toast, on success or on failure.
								if (!"".equals(info))
									new ToastView(activity, info).showShort();
								return;
							}

							@Override
							public void onFailure(String info) {
								if (!"".equals(info)) {
									ToastView.showShort(activity, info);
								}
								return;
							}
						});
			}
		});
		builder.setNegativeButton("取消", null);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * 修改密码
	 * */
	public static void showAlert_ChangePassword(final Activity activity, final JSONObject beanUser) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout viewDialog = (LinearLayout) inflater.inflate(R.layout.dialog_search, null);
		final EditText et_password_old = (EditText) viewDialog.findViewById(R.id.et_password_old);
		final EditText et_password_new = (EditText) viewDialog.findViewById(R.id.et_password_new);
		builder.setView(viewDialog);
		builder.setPositiveButton("修改", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The dialog closes before validation, so after a wrong old password or an empty
				// new password the user must reopen it.
				dialog.dismiss();
				// The old password is checked locally against user_password in the given user
				// object; the server request carries only the new password.
				if (et_password_old.getText().toString().equals(beanUser.getString("user_password"))) {
					if (et_password_new.getText().toString().equals("")) {
						Toast.makeText(activity, "请输入新密码", Toast.LENGTH_SHORT).show();
					} else {
						HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "")
										+ "api/changePassword.do",
								new JSONObject() {
									{
										put("user_password", et_password_new.getText().toString());
									}
								},
								new IRequestCallBack() {
									@Override
									public void onSuccess(String info, String title) {
										// After success all stored preferences are cleared and the
										// login screen opens in place of this activity.
										ToastView.showShort(activity, "修改成功 请重新登陆");
										Utils_SharedPreferences.clearAllKey(activity);
										activity.startActivity(new Intent(activity, Activity_HorizontalLogin.class));
										activity.finish();
										return;
									}

									@Override
									public void onFailure(String info) {
										if (!"".equals(info)) {
											ToastView.showShort(activity, info);
										}
										return;
									}
								});

					}
				} else {
					Toast.makeText(activity, "原密码不正确", Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(activity, "取消", Toast.LENGTH_SHORT).show();
			}
		});
		builder.create().show();
	}

	/*
	 * 联系电话
	 * */
	public static void showAlert_ContactTel(final Activity activity, final String phone, final String item_title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(new String[]{item_title}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					String NUM = phone;
					String SP_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "0317-0000000");
					// The area code is the text before the first dash of APK_CONF_CALL_TEL; a
					// setting without a dash yields the whole string.
					String area_code = SP_CALL_TEL.split("-")[0];
					// Numbers that already start with the area code are dialled as given. With
					// area code 0999, 012345678901 loses its leading 0 and is capped at 11
					// characters as 12345678901. A 7-character number such as 4567890 becomes
					// 09994567890.
					if (!NUM.startsWith(area_code)) {
						if (NUM.startsWith("0")) {
							NUM = NUM.substring(1, Math.min(12, NUM.length()));
						} else if (phone.length() == 7) {
							NUM = area_code + NUM;
						}
					}

					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NUM));
					// Without the CALL_PHONE permission the tap does nothing: the method returns
					// before starting the call, and no permission request is made.
					if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						// TODO: Consider calling
						//    ActivityCompat#requestPermissions
						//    here to request the missing permissions, and then overriding
						//    public void onRequestPermissionsResult(int requestCode, String[] permissions,
						//                                          int[] grantResults)
						//    to handle the case where the user grants the permission. See the documentation
						//    for ActivityCompat#requestPermissions for more details.
						return;
					}
					activity.startActivity(intent);
				}
			}
		});
		builder.setIcon(R.drawable.ic_launcher);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * 设置监听距离
	 * */
	public static void showAlert_SetListenDistance(final Activity activity, final CallBack_ItemButton backItemButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_launcher);
		// Items map by index to meters saved under SP_setting_listen_distance, e.g. which 4 (5公里)
		// saves 5000, while 全部 saves 10000000.
		builder.setItems(new String[]{"全部", "1公里", "2公里", "3公里", "5公里", "10公里", "20公里"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String item_title = "全部";
				switch (which) {
					case 0:
						item_title = "10000000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "10000000");
						break; //全部
					case 1:
						item_title = "1000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "1000");
						break;
					case 2:
						item_title = "2000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "2000");
						break;
					case 3:
						item_title = "3000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "3000");
						break;
					case 4:
						item_title = "5000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "5000");
						break;
					case 5:
						item_title = "10000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "10000");
						break;
					case 6:
						item_title = "20000";
						Utils_SharedPreferences.putItem(activity, "SP_setting_listen_distance", "20000");
						break;
					// Not reached with seven items, but it keeps item_title at the all-distances
					// value.
					default:
						item_title = "10000000";
				}
				// The callback gets the tapped index and the meter string, not the displayed
				// label.
				backItemButton.onMeClick(which, item_title);
			}
		});
		builder.setIcon(R.drawable.ic_launcher);
		Dialog dialog = builder.create();
		dialog.show();
	}


}
