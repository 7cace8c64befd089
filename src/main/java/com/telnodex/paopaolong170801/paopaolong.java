/*
 * Hosts the Cocos2d-x game as an Android activity and connects it to ad, analytics,
 * online-parameter, rating and payment services. onCreate stores the instance in a static field
 * and loads a SolriTra adapter by class name. It then sets up analytics, online parameters, the ad
 * aggregator and the game server, in that order. Static methods give the game side locale, version
 * info, dialogs, ads and payment, and most check the online parameters "InterstitalSwitch" or
 * "ZYAdgame" before showing anything. Native methods carry rewards, rating results and end-frame
 * closing back to native code.
 */
package com.telnodex.paopaolong170801;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.telnodex.zyadaggregate.IZYAdAggregateDelegate;
import com.telnodex.zyadaggregate.ZYAGAdPlatformConfig;
import com.telnodex.zyadaggregate.ZYAGAdZoneInterstitial;
import com.telnodex.zyadaggregate.ZYAGLogger;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zylib.ZYAdGameShow;
import com.telnodex.zylib.ZYAwardCall;
import com.telnodex.zylib.ZYAwardInfo;
import com.telnodex.zylib.ZYGameServer;
import com.telnodex.zylib.ZYIosRateApp;
import com.telnodex.zylib.ZYIosRateCall;
import com.telnodex.zylib.ZYParamCall;
import com.telnodex.zylib.ZYParamOnline;
import com.solritra.SolriTra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Static methods rely on activity, iapHandler and flavorAdapter, which are set in onCreate, so
 * none of them may run before onCreate has.
 */
public class paopaolong extends Cocos2dxActivity{
	static final String TAG = "GoogleAd";

	/**
	 * Starts true, is cleared when the Interstitial zone fails to get an ad, and is set again when
	 * the online switch reads "1".
	 */
	private static boolean isVideoPlay = true;
	/**
	 * Text passed from alertGet and gameDialog to the dialog builders; a second call before the
	 * first message is handled replaces the text the first dialog would show.
	 */
	private static String mMessage, mTitle;
	private static paopaolong activity;
	private static IAPHandler	iapHandler;
	static {
		// Loads the native game library when the class is first initialised, before any native
		// method below can be called.
		System.loadLibrary("cocos2dcpp");
	}

	/**
	 * Set by reflection in onCreate; payment, exit and ad-platform registration go through it.
	 */
	static SolriTra flavorAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		iapHandler = new IAPHandler(this);
        try {
			// The adapter is chosen by fully qualified class name at run time; for each of the
			// three exceptions only a stack trace is printed.
			flavorAdapter = (SolriTra) Class.forName("com.solritra.SolriTraXiaoMi").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        flavorAdapter.onCreate(this);
		// loadRewardedVideoAd has an empty body, so this call does nothing.
		loadRewardedVideoAd();
		hideVirtualKey();
		// Analytics is initialised with the adapter's key and channel for phone devices; onPause
		// and onResume report to the same analytics agent.
		UMConfigure.init(activity, flavorAdapter.getUmengKey(), flavorAdapter.getUmengChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
		// Creates the online-parameter service with the adapter's key; the later getInstance
		// calls, including the one for configHost below, follow this construction.
		new ZYParamOnline(this,flavorAdapter.getZYKey());
        // Of these callbacks only the two config results and interstitial receive failures have
        // any effect; the rest have empty bodies.
        ZYAdAggregate.instance().delegate = new IZYAdAggregateDelegate() {
            /**
             * 聚合后台配置拉取成功
             */
            @Override
            public void onRefreshRemoteConfigSuccess() {
                // Posts the log to the UI thread rather than writing it on the calling thread.
                paopaolong.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ZYAGLogger.Log("聚合后台配置拉取成功");
                    }
                });
            }

            /**
             * 聚合后台配置拉取失败
             */
            @Override
            public void onRefreshRemoteConfigFailed(final String errorMessage) {
                paopaolong.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ZYAGLogger.Log("聚合后台配置拉取失败：" + errorMessage);
                    }
                });
            }

            /**
             * 广告位广告视图展示
             */
            @Override
            public void onAdDisplay(ZYAGAdPlatformConfig zyagAdPlatformConfig) {

            }

            /**
             * 广告位正在请求广告
             */
            @Override
            public void onAdRequest(ZYAGAdPlatformConfig zyagAdPlatformConfig) {

            }

            /**
             * 广告位广告播放完成
             */
            @Override
            public void onAdComplete(ZYAGAdPlatformConfig zyagAdPlatformConfig) {
                if (zyagAdPlatformConfig.zoneType == ZYAdAggregate.ZoneType.Interstitial)
                {}
            }

            /**
             * 广告位广告播放跳过
             */
            @Override
            public void onAdSkipped(ZYAGAdPlatformConfig zyagAdPlatformConfig) {

            }

            @Override
            public void onAdReceived(ZYAGAdPlatformConfig zyagAdPlatformConfig) {

            }

            /**
             * 当广告被点击
             */
            @Override
            public void onAdClick(ZYAGAdPlatformConfig zyaGAdPlatformConfig) {
                if (zyaGAdPlatformConfig.zoneType == ZYAdAggregate.ZoneType.Interstitial)
                {}
            }

            /**
             * 广告位无法获取广告
             *
             * @param errorType            错误信息
             */
            @Override
            public void onFailToReceiveAd(ZYAGAdPlatformConfig zyagAdPlatformConfig, ZYAdAggregate.ErrorType errorType) {
                // Only failures in the Interstitial zone are logged and clear isVideoPlay;
                // failures in other zone types are ignored.
                if (zyagAdPlatformConfig.zoneType == ZYAdAggregate.ZoneType.Interstitial) {
                    ZYAGLogger.LogError(errorType.toString());
                    isVideoPlay = false;
                }
            }
        };

		//聚合广告：注册平台，加载默认配置，再拉取后台配置
		flavorAdapter.initZYAG();
		// readAsset returns null if the asset can't be opened or read, and loadDefaultConfig then
		// receives that null.
		ZYAdAggregate.instance().loadDefaultConfig(readAsset("ZYAGDefaultConfig.json"));
		ZYAdAggregate.instance().configHost = ZYParamOnline.getInstance().getZYHost();
		// Only the Interstitial zone type is requested from the remote config.
		ZYAdAggregate.instance().refreshRemoteConfig(new ZYAdAggregate.ZoneType[]{ZYAdAggregate.ZoneType.Interstitial});

		//在线参数
        ZYParamOnline.getInstance().initParam(new ZYParamCall() {
            @Override
            public void paramCallBack(Map<String, String> dict) {

                Log.d("在线参数", "返回参数" + dict);
                // The switch is read by name from the online parameters, not from dict; any value
                // other than "1", including a missing one, leaves isVideoPlay unchanged.
                String switchOn = "1";
                String interstitialSwitch = ZYParamOnline.getInstance().getParamOf("InterstitalSwitch");
                if (switchOn.equals(interstitialSwitch)){
					isVideoPlay=true;
				}
            }
            @Override
            public void paramErrorCallback(String errorString) {
            }
        });

		//评分
		ZYIosRateApp.getInstance().setJumpUrl("https://www.game-studio.example");

		//游戏服务器
		String channel = "baidu";
		// The game server is loaded for a fixed channel string, and the award callback ignores the
		// returned list.
		ZYGameServer.getInstance().loadGameServer(channel,new ZYAwardCall() {
			@Override
			public void awardCall(ArrayList<ZYAwardInfo> awardList) {
			}
		});

		// Attaches the ad-game overlay to the activity's content view, which setAdTriangle,
		// setAdCircle and showBigPic later show or hide.
		ZYAdGameShow.getInstance().showAdGame((ViewGroup) findViewById(android.R.id.content));
	}


	/**
	 * Returns the asset's text, or null when it can't be read.
	 */
	private String readAsset(String name) {
		// try-with-resources closes the stream on both the return path and the exception path.
		try (InputStream in = getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; chunks are copied in order,
			// so a 10000-byte file takes reads of 4096, 4096 and 1808 bytes.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Bytes are decoded as UTF-8 only after all of them are read, so a multi-byte
			// character split across two buffers still decodes correctly.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	// Orientation requests are ignored
	@Override
	public void setRequestedOrientation(int requestedOrientation) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Immersive sticky mode needs API 19, so older devices keep only the flags set once by
		// hideVirtualKey.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Reapplied on each focus gain because the system can clear these flags, for example
			// while a dialog holds focus.
			getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							// hide nav bar
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							// hide status bar
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume; both pass the static activity, which is this same
		// instance.
		MobclickAgent.onPause(activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		ZYParamOnline.getInstance().onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}
	@Override
	protected void onStop() {

		super.onStop();
	}
	@Override
	protected void onRestart() {

		super.onRestart();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Returns 2 when the locale's language code ends with "zh" and 1 for any other code, so "zh"
	 * gives 2 and "en" or "fr" gives 1.
	 */
	public static int getLanguage(){
		Log.e("aaa","getLanguage is go");
		int result ;
		Locale l = activity.getResources().getConfiguration().locale;
		if (l.getLanguage().endsWith("zh")) {
			Log.e("aaa","getLanguage is zh");
			result = 2;
		} else {
			Log.e("aaa","getLanguage is en");
			result = 1;
		}
		return result;
	}

	/**
	 * Returns the package's versionName, or an empty string if the package lookup fails.
	 */
	public static String getVersion(){
		PackageManager pm = activity.getPackageManager();
		String versionName="";
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Returns versionCode as a decimal string, so 17 becomes "17", or an empty string if the
	 * lookup fails.
	 */
	public static String getBuild(){
		PackageManager pm = activity.getPackageManager();
		String versionCode="";
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			versionCode = ""+pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}
	public static String getIdFv(){
		return ZYGameServer.getInstance().getIdfv();
	}


	/**
	 * Escapes each UTF-16 char as a backslash, u and four lowercase hex digits, so "Ab" gives the
	 * escapes for 0041 and 0062. A character outside the BMP yields two escapes, and an empty
	 * input returns null, not an empty string.
	 */
	public static String getUnicode(String s){
		String result = null;
		String temp;
		   for(int i=0;i<s.length();i++){
		    temp=String.format("\\u%04x", (int) s.charAt(i));
		    if(result==null){
		     result=temp;
		    }else{
		     result+=temp;
		    }
		   }
		   System.out.print(s+" 's unicode = "+result);
		   return result;
	}

	/**
	 * Forwards the product index unchanged to the adapter's pay method; no result comes back
	 * through this method.
	 */
	public static void googlepayCode(int index){
		flavorAdapter.pay(index);
	}

	public static native void getBillingGold(int index);
	public void onPayFailed(String message) {

	}


	/**
	 * Native entry points into the game: rateWithTip3 runs after the rating prompt,
	 * closeGameEndFrame when exit is declined, and getVideoRewards from showVideo.
	 */
	public native static void rateWithTip3();
	public native static void closeGameEndFrame();
	public native static void getVideoRewards();

	public static void loadRewardedVideoAd(){

	}

	/**
	 * Always reports that no rewarded ad is playable.
	 */
	public static boolean isAdPlayable() {
    	return false;
  }




 	/**
 	 * Runs on the UI thread; the interstitial is shown only when InterstitalSwitch is exactly "1",
 	 * so a missing parameter shows nothing.
 	 */
 	public static void ShowInterstitial() {
 		Log.d(TAG, "ShowInterstitial is ok ");
 		activity.runOnUiThread(new Runnable() {
 			public void run() {
 				String switchOn = "1";
 				String interstitialSwitch = ZYParamOnline.getInstance().getParamOf("InterstitalSwitch");
 				if (switchOn.equals(interstitialSwitch)) {
 					((ZYAGAdZoneInterstitial) ZYAdAggregate.instance().getAdZoneByName("Interstitial")).showAd();
 				}
 			}

		});
 	}
 	

 	public static void showBannerAd(){
 		
	}
 	//隐藏
 	public static void hideBannerAd(){
 		
	}
 	
	/**
	 * Grants the reward by calling the native getVideoRewards on the UI thread; no ad is played
	 * here.
	 */
	public static void showVideo() {
 		activity.runOnUiThread(new Runnable() {
 			public void run() {
 				getVideoRewards();
 			}

		});
  }

	/**
	 * Shows mMessage with a single OK button that only dismisses the dialog.
	 */
	public static void showAlert1(){
		Log.d(TAG, "showAlert1 is ok ");
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle("提示");
		dlg.setMessage(mMessage);
		dlg.setPositiveButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + mMessage);
		dlg.show();
	}



    public static void alertGet(String s){
		mMessage=s;
		// The text is stored first because the message carries only the code 10009 and no payload.
		Message message = iapHandler.obtainMessage(10009);
		message.sendToTarget();
	}
	public static void gameDialog1(){
		Log.d(TAG, "gameDialog1 is ok ");
		AlertDialog.Builder bld=new AlertDialog.Builder(activity);
		bld.setTitle(mTitle);
		bld.setMessage(mMessage);

		bld.setPositiveButton("OK", null);
		bld.show();
	}
	public static void gameDialog(String s,String s2){
		mMessage=s;
		mTitle=s2;
		// Title and text are stored first because the message carries only the code 10015, and
		// gameDialog1 reads both fields.
		Message message = iapHandler.obtainMessage(10015);
		message.sendToTarget();
	}
 	public static void rateWithTip(){
		// Shows the rating prompt with these strings and a target package; when the rating
		// callback fires, the native rateWithTip3 runs.
		ZYIosRateApp.getInstance().RateWithTip(new ZYIosRateCall() {
			@Override
			public void rateGameCallBack() {
				rateWithTip3();
			}
		},"","请给我们一个5星好评，您会获得50金币。\n（5星好评后不再弹出）","我要评论","下次再说","com.xiaomi.market");
 	}
 	public static void rateWithTip2(){

 	}
 	public static void Show360(){
 		
 	}
	/**
	 * Acts only when ZYAdgame is "1": the unbraced outer if covers the whole inner if-else, so
	 * with the switch off neither show nor hide runs. The triangle is shown with the fixed
	 * argument 1 and the given scale.
	 */
	public static void setAdTriangle(boolean isShow,float scale){
		Log.d("alert", "setAdTriangle is go, isShow is " + isShow+" scale is "+scale);
		String switchOn = "1";
		String adGameSwitch = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
		if (switchOn.equals(adGameSwitch))
		if (isShow) {
			Log.d("alert", "setAdTriangle is show");
            ZYAdGameShow.getInstance().showTriangle(1, scale);
		}else {
			Log.d("alert", "setAdTriangle is hide");
			ZYAdGameShow.getInstance().hideTriangle();
		}
	}
	/**
	 * Follows the same switch rule as setAdTriangle; the circle is shown at the fixed point (0.03,
	 * 0.83) with scale 1.0, and potx, poty and scale appear only in the log.
	 */
	public static void setAdCircle(boolean isShow,float potx,float poty,float scale){
		Log.d("alert", "setAdCircle is go, isShow is " + isShow +" potx is "+potx+" poty is "+poty+" scale is "+scale);
		String switchOn = "1";
		String adGameSwitch = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
		Log.d("ZYParamOnline", "ZYAdgame is " + adGameSwitch);
		if (switchOn.equals(adGameSwitch))
		if (isShow) {
			Log.d("alert", "setAdCircle is show");
			ZYAdGameShow.getInstance().showCircle(new PointF(0.03f, 0.83f), 1.0f);
		}else {
			Log.d("alert", "setAdCircle is hide");
			ZYAdGameShow.getInstance().hideCircle();
		}
	}
    /**
     * Shows the direct ad only when ZYAdgame is "1".
     */
    public static void showBigPic(){

		String switchOn = "1";
        String adGameSwitch = ZYParamOnline.getInstance().getParamOf("ZYAdgame");

        if (switchOn.equals(adGameSwitch)) {
        	Log.d("alert", "showBigPic is show");
            ZYAdGameShow.getInstance().showDirect();
        }

    }
 	
 	/**
 	 * Title and text follow the same "zh" suffix test as getLanguage; the buttons stay "Yes" and
 	 * "No" in both languages.
 	 */
 	public static void exitGame1(){

AlertDialog.Builder builder = new AlertDialog.Builder(activity);
 		Locale l = activity.getResources().getConfiguration().locale;


		if (l.getLanguage().endsWith("zh")){
			builder.setTitle("确认");
			builder.setMessage("是否确认退出游戏？");
		}else{
			builder.setTitle("Tips");
			builder.setMessage("Are you sure to quit the game?");
		}


		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ends the whole process at once, without the usual activity teardown.
				System.exit(0);
			}

		});

 		builder.setNegativeButton("No" ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Declining hands control back to the native side to close the end frame.
            	closeGameEndFrame();
            }
        });
 		builder.show();

 	}

	public static void exitGame(){

		// Exit handling is left entirely to the adapter; exitGame1 provides the built-in confirm
		// dialog.
		flavorAdapter.exitgame();

	}

	/**
	 * Called once from onCreate: makes the navigation bar translucent and asks for it to be hidden
	 * through the window attributes; onWindowFocusChanged later applies the fuller immersive
	 * flags.
	 */
	private void hideVirtualKey() {
		Window window = getWindow();

		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		final WindowManager.LayoutParams params = window.getAttributes();
		params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		window.setAttributes(params);
	}
}
