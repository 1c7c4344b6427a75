/*
 * Runs the app's launch screen and decides which screen to open next. A fade-in animation and a
 * background re-login run at the same time, and each sets its own flag: isAnimaFinish or
 * isLoginFinish. animateEnd moves on only when both flags are true. A successful login can first
 * show an institution dialog, then always runs an update check. If no update is found, that check
 * sets isLoginFinish, looks at the stored account's status flags and routes the same way
 * animateEnd does. An 8-second timeout forces both flags and calls animateEnd unless the update
 * progress dialog is on screen; a login reply or a found update cancels it.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.update.UpdateManager;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Utils_Net;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_HorizontalSplash extends AppCompatActivity {

    private static final int REQUEST_CODE = 10001;
    /**
     * Delay in milliseconds before startTimeoutProtection forces navigation.
     */
    private static final int LOGIN_TIMEOUT_MS = 8000;

    /**
     * Created in updateApk, so it stays null until a login has succeeded; the timeout runnable
     * reads it together with updateProgressDialog.
     */
    private UpdateManager updateMan;
    /**
     * Built only when the user accepts an update; while it is showing, the timeout does not
     * navigate away.
     */
    private ProgressDialog updateProgressDialog;
    private UpdateManager.CusCallback appUpdateCb;
	private View view;
	private AlphaAnimation start_anima;
	private Activity activity=Activity_HorizontalSplash.this;
	private final String TAG="Activity_HorizontalSplash";
	/**
	 * Both flags must be true before animateEnd routes anywhere; whichever path finishes last is
	 * the one that triggers navigation.
	 */
	private boolean isAnimaFinish=false;
	private boolean isLoginFinish=false;
	/**
	 * Holds only the timeout runnable, so removeCallbacksAndMessages(null) clears exactly that.
	 */
	private final Handler timeoutHandler=new Handler();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		view=View.inflate(Activity_HorizontalSplash.this, R.layout.activity_horizontal_splash, null);
		setContentView(view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Local defaults are set before login; on success they are set again and then overwritten
		// with server values.
		CommonUtils.setDefaultLocalParam();
		// Started before the network check, so even a login that never answers leaves the splash
		// after 8000 ms.
		startTimeoutProtection();
		// Seeds the privacy flag with "NO" only when it is absent, so an earlier answer is kept.
		if(!Utils_SharedPreferences.getPreferences().contains("SP_check_privacy"))
			Utils_SharedPreferences.putItem(activity,"SP_check_privacy","NO");
		// Fades from 30% to full opacity; the end callback sets isAnimaFinish and tries
		// animateEnd.
		start_anima = new AlphaAnimation(0.3f, 1.0f);
		start_anima.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimaFinish=true;
				animateEnd();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// A network state of 0 counts as offline. All preferences are cleared, including SP_user,
		// and login is marked finished. After the 2000 ms fade, animateEnd therefore always opens
		// the login screen.
		if(Utils_Net.getNetworkState(getApplicationContext())==0){
			Toast.makeText(this,"当前无网络 请重新登录",Toast.LENGTH_SHORT).show();
			Utils_SharedPreferences.clearAllKey(activity);
			isLoginFinish=true;
			start_anima.setDuration(2000);
			view.startAnimation(start_anima);
		}else{
			// A stored, non-empty SP_user triggers a re-login with the saved license, phone and
			// password. If the device id is missing, the key name itself is sent as the token.
			// With no stored user, login counts as finished at once.
			if(Utils_SharedPreferences.getPreferences(activity).contains("SP_user") && !"".equals(Utils_SharedPreferences.getPreferences(activity).getString("SP_user", ""))){
				JSONObject od=JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user",""));
				String token=Utils_SharedPreferences.getPreferences().getString("SP_device_id","SP_device_id");
				login(od.getString("user_taxilicense"),od.getString("user_tel_car"),od.getString("user_password"),token);
			}else{
				isLoginFinish=true;
			}
			// Waits 500 ms, then fades for 1500 ms, so the animation ends about 2 s after launch,
			// the same as the offline path.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					start_anima.setDuration(1500);
					view.startAnimation(start_anima);
				}
			}, 500);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as in the foreground and records this screen as the last one; onPause sets
		// the flag back to "0".
		Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
		Utils_SharedPreferences.putItem(activity,"SP_last_running_activity","Activity_HorizontalSplash");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending timeout so it cannot call animateEnd after the activity is destroyed.
		timeoutHandler.removeCallbacksAndMessages(null);
	}

	private void startTimeoutProtection() {
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the update download dialog is showing or both flags are already
				// set. Otherwise it forces both flags so animateEnd is sure to route.
				boolean updateDialogShowing=updateMan!=null && updateProgressDialog!=null && updateProgressDialog.isShowing();
				if(!updateDialogShowing && (!isLoginFinish || !isAnimaFinish)) {
					MyLogger.log(TAG,"登录超时保护触发，强制进入主界面");
					isLoginFinish=true;
					isAnimaFinish=true;
					animateEnd();
				}
			}
		},LOGIN_TIMEOUT_MS);
	}

	private void cancelTimeoutProtection() {
		timeoutHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Before choosing the next screen, checks the cache settings. If TRUE_CACHE_IS_OPEN is "1",
	 * TRUE_CACHE_SET_TIME differs from SP_cache_download_date and a zip URL is set, everything is
	 * cleared and login opens. Example: set time "B", stored date "A" and a non-empty URL lead to
	 * login. Otherwise a stored user goes to the home screen and anyone else to login.
	 */
	private void animateEnd() {
		if(isLoginFinish && isAnimaFinish) {
			if(Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_IS_OPEN","0"))==1){
				String SP_cache_download_date=Utils_SharedPreferences.getPreferences().getString("SP_cache_download_date","");
				String TRUE_CACHE_ZIP_URL=Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_ZIP_URL","");
				String TRUE_CACHE_SET_TIME=Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_SET_TIME","");
				if(!TRUE_CACHE_SET_TIME.equals(SP_cache_download_date) && !"".equals(TRUE_CACHE_ZIP_URL)){
					Utils_SharedPreferences.clearAllKey(activity);
					Intent intent_first;
					intent_first=new Intent(activity,Activity_HorizontalLogin.class);
					activity.startActivity(intent_first);
					activity.finish();
					return;
				}
			}
			if(Utils_SharedPreferences.getPreferences(activity).contains("SP_user") && !"".equals(Utils_SharedPreferences.getPreferences(activity).getString("SP_user", ""))){
				startActivity(new Intent(activity,Activity_VerticalHomeOrder2D.class));
				activity.finish();
			}else{
				Intent intent_first=new Intent(activity,Activity_HorizontalLogin.class);
				activity.startActivity(intent_first);
				activity.finish();
			}
		}
	}

    /**
     * Sends one "data" body field holding JSON, with the password AES-encoded. The fixed URL is
     * replaced by SP_choose_base_url plus the same path only when that key exists and
     * APK_CONF_IS_ENCRYPT is "1".
     */
    public void login(String user_taxilicense,String user_tel_car,String user_password,String token){
		MyLogger.log("登录："+user_tel_car);
		final RequestParams params=new RequestParams();
		final JSONObject jsonParam=new JSONObject();
		jsonParam.put("user_taxilicense",user_taxilicense);
		jsonParam.put("user_tel_car",user_tel_car);
		jsonParam.put("user_password",Util_AES.encode(user_password));
		jsonParam.put("token_device",token);
		jsonParam.put("user_app_direction","1");
		jsonParam.put("user_app_version","v1.8.8.8(20260615)");		// 设置app版本
		params.addBodyParameter("data",jsonParam.toJSONString());
		//--设置登录地址
		String loginUrl="https://api.example/common/userLoginEncrypt.do";
		int IS_ENCRYPT=Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_ENCRYPT","0"));
		if(Utils_SharedPreferences.getPreferences().contains("SP_choose_base_url") && IS_ENCRYPT==1){
			String baseUrl = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "");
			loginUrl=baseUrl+"common/userLoginEncrypt.do";
		}
		HttpService.post_login(loginUrl,params,new IRequestCallBack() {
			@Override
			public void onSuccess(String code, String result) {
				// Ignores replies that arrive after the splash has begun finishing.
				if(activity.isFinishing())
					return;
				// A reply arrived, so the timeout is no longer needed; the next step comes from
				// the institution dialog or the update check.
				cancelTimeoutProtection();
				JSONObject json = null;
				// The reply is AES-decoded only when SP_setting_is_encrypt is "YES". This is a
				// different key from the one that picks the URL.
				if("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt","NO"))) {
					json = JSONObject.parseObject(Util_AES.decode(result));
				}else {
					json = JSONObject.parseObject(result);
				}
				JSONObject jsonUser=json.getJSONObject("jsonUser");
				JSONObject jsonArea=json.getJSONObject("jsonArea");
				JSONObject jsonConfig=json.getJSONObject("jsonConfig");
				MyLogger.log(TAG,"jsonUser:"+jsonUser.toJSONString());
				MyLogger.log(TAG,"jsonArea:"+jsonArea.toJSONString());
				MyLogger.log(TAG,"jsonConfig:"+jsonConfig.toJSONString());
				CommonUtils.setDefaultLocalParam();
				CommonUtils.setLocalParam(jsonUser,jsonArea,jsonConfig,json.getJSONObject("jsonNotification"));
				//--是否显示选择机构
				if(jsonConfig.containsKey("APK_CONF_IS_SHOW_INSTITUTION")){
					if(Integer.parseInt(jsonConfig.getString("APK_CONF_IS_SHOW_INSTITUTION"))==1){
						if(Utils_SharedPreferences.getPreferences().contains("SP_check_institution_time")){
							long time_old=Long.parseLong(Utils_SharedPreferences.getPreferences().getString("SP_check_institution_time","0"));
							long nows=System.currentTimeMillis()/1000;
							if(nows-time_old > 3600*24*7){
								showDialogInstitution();
							}else{
								updateApk();
							}
						}else{
							showDialogInstitution();
						}
					}else{
						updateApk();
					}
				}else
					updateApk();
			}

			@Override
			public void onFailure(String error) {
				if(activity.isFinishing())
					return;
				if(!"".equals(error))
					ToastView.showLong(activity, error);
				Utils_SharedPreferences.clearAllKey(activity);
				activity.startActivity(new Intent(activity,Activity_HorizontalLogin.class));
				activity.finish();
			}
		});
	}

	/**
	 * Creates a fresh callback and UpdateManager on each call and starts the check; the callback
	 * methods decide every later step.
	 */
	public void updateApk(){
        appUpdateCb = new UpdateManager.CusCallback(){
            @Override
            public void downloadCanceled() {
            }

            @Override
            public void downloadProgressChanged(final int pct) {
                if (updateProgressDialog != null && updateProgressDialog.isShowing())
                    updateProgressDialog.setProgress(pct);
            }

            @Override
            public void downloadCompleted(final Boolean success, final CharSequence ext) {
                if (updateProgressDialog != null && updateProgressDialog.isShowing())
                    updateProgressDialog.dismiss();
                // After a successful download, update() takes over. A failed download shows a
                // dialog whose button retries downloadPackage.
                if (success) {
                    updateMan.update();
                } else {
                    DialogHelper.Confirm(activity, R.string.apk_update_errtitle, R.string.apk_update_downfailmsg, R.string.apk_update_downfailmsg2,
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    updateMan.downloadPackage();
                                }
                            },
                            R.string.apk_update_btndownfail, null);
                }
            }

            @Override
            public void checkUpdateCompleted(final Boolean hasUpdate, final CharSequence updateInfo) {
                // Cancels the timeout so the launch cannot jump past the update prompt. Confirming
                // opens a non-cancelable 0–100 horizontal progress dialog, then starts the
                // download.
                if (hasUpdate) {
                    MyLogger.log(TAG,"自动更新 新版本需要更新");
					cancelTimeoutProtection();
                    DialogHelper.Confirm(activity, "APK更新", String.valueOf(updateInfo), "更新", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
							updateProgressDialog = new ProgressDialog(activity);
							updateProgressDialog.setCancelable(false);
							updateProgressDialog.setMessage(getText(R.string.apk_update_downloading));
							updateProgressDialog.setIndeterminate(false);
							updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							updateProgressDialog.setMax(100);
							updateProgressDialog.setProgress(0);
							updateProgressDialog.show();
							updateMan.downloadPackage();
                        }
                    }, null, null);
                } else {
                    MyLogger.log(TAG,"自动更新 无新版本更新");
                    // With no update, login is finished. The stored user's status flags are
                    // checked in order: certificate flag equal to 1, then a non-zero wxpay flag,
                    // then a non-zero other flag. The first match opens its own screen. If none
                    // match, it routes like animateEnd, but only when the animation has ended;
                    // otherwise the animation end does the routing.
                    isLoginFinish=true;
					JSONObject od=JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user",""));
					if(od.containsKey("user_certificate_is_despire") && od.getIntValue("user_certificate_is_despire")==1){
						Toast.makeText(activity,"请上传证件",Toast.LENGTH_LONG).show();
						activity.startActivity(new Intent(activity,Activity_VerticalCertificateForce.class));
						activity.finish();
					}else{
						if(od.getIntValue("user_wxpay_is_despire")!=0){
							Toast.makeText(activity,"账号过期 请缴费",Toast.LENGTH_LONG).show();
							activity.startActivity(new Intent(activity,Activity_VerticalUserInfoForce.class));
							activity.finish();
						}else if(od.getIntValue("other_is_despire")!=0){
							Toast.makeText(activity,"您有违规记录",Toast.LENGTH_LONG).show();
							activity.startActivity(new Intent(activity,Activity_VerticalMyDespire.class));
							activity.finish();
						}else{
							if(isLoginFinish && isAnimaFinish) {
								int IS_ENCRYPT=Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_IS_OPEN","0"));
								if(IS_ENCRYPT==1){
									String SP_cache_download_date=Utils_SharedPreferences.getPreferences().getString("SP_cache_download_date","");
									String TRUE_CACHE_ZIP_URL=Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_ZIP_URL","");
									String TRUE_CACHE_SET_TIME=Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_SET_TIME","");
									if(!TRUE_CACHE_SET_TIME.equals(SP_cache_download_date) && !"".equals(TRUE_CACHE_ZIP_URL)){
										Utils_SharedPreferences.clearAllKey(activity);
										Intent intent_first;
										intent_first=new Intent(activity,Activity_HorizontalLogin.class);
										activity.startActivity(intent_first);
										activity.finish();
										return;
									}
								}
								if(Utils_SharedPreferences.getPreferences(activity).contains("SP_user") && !"".equals(Utils_SharedPreferences.getPreferences(activity).getString("SP_user", ""))){
									activity.startActivity(new Intent(activity,Activity_VerticalHomeOrder2D.class));
									activity.finish();
								}else{
									Intent intent_first=new Intent(activity,Activity_HorizontalLogin.class);
									activity.startActivity(intent_first);
									activity.finish();
								}
							}
						}
					}
                }
            }
        };
        updateMan = new UpdateManager(this, appUpdateCb);
        updateMan.checkUpdate();
    }

	/**
	 * Builds a non-cancelable dialog with a transparent background. Tapping the institution text
	 * opens the institution screen and leaves the dialog open. Cancel clears all preferences and
	 * closes the splash. Confirm saves the current time in epoch seconds as
	 * SP_check_institution_time, which the 7-day check reads, and runs the update check.
	 */
	public void showDialogInstitution() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout fl=(FrameLayout) inflater.inflate(R.layout.dialog_check_institution,null);
		TextView tv_institution=(TextView) fl.findViewById(R.id.tv_institution);
		tv_institution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.startActivity(new Intent(activity,Activity_VerticalInstitution.class));
			}
		});
		builder.setView(fl);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
		TextView tv_cancel=(TextView) fl.findViewById(R.id.tv_cancel);
		TextView tv_confirm=(TextView) fl.findViewById(R.id.tv_confirm);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Utils_SharedPreferences.clearAllKey(activity);
				activity.finish();
			}
		});
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				long nows=System.currentTimeMillis()/1000;
				Utils_SharedPreferences.putItem(activity,"SP_check_institution_time",String.valueOf(nows));
				updateApk();
			}
		});
		dialog.show();
	}

}
