/*
 * Prompts the user to rate the app in a store and reports back through a ZYIosRateCall delegate.
 * Both prompt paths depend on ZYParamOnline: isCanRateApp and RateWithTip read the ZYIrate online
 * parameter, and the value 1 enables rating. RateWithTip posts the dialog texts to a Handler, and
 * showAlert builds the dialog there; its positive button opens the market details page and calls
 * the delegate three seconds later. RateWithUrl instead opens the URL given to setJumpUrl, records
 * the current versionName the first time per version, and calls the delegate. ZYParamOnline must
 * already be constructed, because its getInstance() result is used without a null check.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ZYIosRateApp {
    //*** 单例变量
	private static ZYIosRateApp mInstance = null;
	/**
	 * This preferences key holds the versionName for which the user was last sent to rate;
	 * isCanRateApp compares it with the installed versionName.
	 */
	private final String ZYRATE_APP = "zongyirate";
	//提示评分相关
	private static final int HANDLER_SHOW_DIALOG = 1;
	private static final int HANDLER_SHOW_RATETIP = 2;
	private static final int HANDLER_SHOW_RATEAWARD = 3;

	private Activity _activity = null; //! 上下文
	/**
	 * Seconds since the epoch at which RateWithUrl opened the store; 0 means nothing is recorded.
	 */
	private long m_timeCheck = 0;
	private String _appUrl =""; //! 商城appUrl
	private ZYIosRateCall _delegate = null;
	private Handler mHandler =null;

	/**
	 * @brief 单例获取函数
     */
    public static ZYIosRateApp getInstance(){
        if (mInstance == null){
            return null;
        }

        return mInstance;
    }

	public ZYIosRateApp(Activity activity){
		mInstance = this;
		_activity = activity;
		//提示评分相关
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case HANDLER_SHOW_DIALOG:
                        break;
					// Only the rate-tip message does any work; every other code falls through to
					// the default handling.
					case HANDLER_SHOW_RATETIP:
						String market  = msg.getData().getString("market");
						showAlert(msg,market);

						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

    /// 设置商城跳转地址
	public void setJumpUrl(String appUrl) {
		_appUrl = appUrl;
	}

    /// 切换到前台时
	public void onResume() {
		rateTimeCheck();
	}

    /// 当前版本未评价且在线参数开启评价时返回true
	public boolean isCanRateApp() {
		boolean result = true;
		try {
            String curVersion = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
            SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
            // The default "none" makes a fresh install count as not yet rated for any version.
            String saveVersion = sp.getString(ZYRATE_APP, "none");
            String rate = ZYParamOnline.getInstance().getParamOf("ZYIrate");
            if (rate == null || rate.isEmpty()) {
				return false;
			}
			// Returns true only when the stored version differs from the installed one and ZYIrate
			// parses to 1. An empty parameter returns false before any parsing happens, and a
			// non-numeric value throws NumberFormatException, which this method does not catch.
			if (!saveVersion.equals(curVersion) && Integer.parseInt(rate) == 1) {
				return result;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}
	// 评价
    /// - Parameters:
    ///   - market: 应用市场包名，如com.amazon.venezia(亚马逊)
	public void RateWithTip(ZYIosRateCall delegate, String title, String message, String yesButton, String noButton,String market) {
		String rate = ZYParamOnline.getInstance().getParamOf("ZYIrate");
		// Only ZYIrate is checked here, not the stored version. An empty value skips the prompt,
		// and a non-numeric value throws.
		if (!rate.isEmpty() && Integer.parseInt(rate) == 1) {
		    // The delegate is replaced only when the prompt is going to show; otherwise the
		    // earlier delegate stays in place.
		    _delegate = delegate;
            Message msg= new Message();
            msg.what = HANDLER_SHOW_RATETIP;
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("yesButton", yesButton);
            bundle.putString("noButton", noButton);
            bundle.putString("market", market);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
	}

	public void RateWithUrl(ZYIosRateCall delegate) {
		_delegate = delegate;
		// This calls the private single-argument overload, which opens whatever URL setJumpUrl
		// last stored.
		RateWithTip(_appUrl);
	}

	/**
	 * Reads the dialog texts from the message Bundle. The market package arrives as a separate
	 * final argument so the click listener can capture it.
	 */
	private void showAlert(Message message,final String marketPackage){
		String msg = message.getData().getString("message");
		String yesButton = message.getData().getString("yesButton");
		String noButton = message.getData().getString("noButton");
		String title = message.getData().getString("title");
		AlertDialog.Builder bld = new AlertDialog.Builder(_activity);
		bld.setTitle(title);
		bld.setMessage(msg);
		bld.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("alert", "onClick is go");
				try {
					//参数化的方式打开应用详情
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _activity.getPackageName()));
					// A market package that is empty or not installed is ignored, which leaves the
					// system to choose any app that handles the market URI.
					if (!TextUtils.isEmpty(marketPackage) && isAvailable(_activity, marketPackage)) {
						//判断是否存在参数中对应的应用市场
						intent.setPackage(marketPackage);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					_activity.startActivity(intent);

					// The delegate is called three seconds after the store launches, whether or
					// not the user actually rates. The delegate used is whichever one _delegate
					// holds at that moment.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							_delegate.rateGameCallBack();
						}
					}, 3000);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Log.d("alert", "Showing alert dialog: " + msg);
		// A null listener means the negative button only dismisses the dialog.
		bld.setNegativeButton(noButton, null);
		final AlertDialog dialog =bld.create();
		// Taps outside the dialog do not dismiss it; the back key still can, because the dialog
		// stays cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

    /// 打开商城地址并记录跳转时间
	private void RateWithTip(String appUrl) {
		Log.d("评论", "跳转商城");
		Uri uri = Uri.parse(appUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		_activity.startActivity(intent);
		m_timeCheck = System.currentTimeMillis() / 1000;
        showGetStar();
	}

	private void rateTimeCheck() {
		if (System.currentTimeMillis() / 1000 - m_timeCheck > 10 && m_timeCheck != 0){
			m_timeCheck = 0;
		}
		else{
			m_timeCheck = 0;
		}
	}
	/**
	 * Called right after the store URL opens. It saves the installed versionName, so isCanRateApp
	 * returns false for this version from then on. The delegate is called only on the first pass
	 * for each version; commit writes synchronously.
	 */
	private void showGetStar() {
        try {
            String curVersion = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
            SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
            String saveVersion = sp.getString(ZYRATE_APP, "none");
            if (!saveVersion.equals(curVersion)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(ZYRATE_APP, curVersion);
                editor.commit();
                _delegate.rateGameCallBack();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

	// 判断手机中是否安装了指定包名的应用
	private boolean isAvailable(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		// Collects the name of every package the PackageManager reports and checks membership. On
		// newer Android versions this list may contain only the packages visible to this app.
		List<String> packageNames = new ArrayList<String>();

		// 从pinfo中将包名字逐一取出，压入pName list中
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
		return packageNames.contains(packageName);
	}
}
