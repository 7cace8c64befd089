/*
 * Shows cross-promotion tiles for games that ZYGameServer lists and reports as not installed. The
 * last constructed object becomes the shared instance, and tiles go into the layer set by
 * showAdGame. Each of the three slots (corner, circle, full screen) holds at most one view, and
 * showing a slot first removes that slot's previous view. Tiles start as coloured "GAME" labels
 * and switch to the downloaded image when it arrives. Each show and each click is sent to
 * ZYAdStatistics under the slot's key.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @brief 互推展示：角标、圆形按钮、全屏大图，只推未安装的互推游戏
 */
public class ZYAdGameShow {
	//角标位置（type 1左上 2右上 3左下 4右下）
	private static final int[] TRIANGLE_GRAVITY = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT };

	//*** 单例变量
	private static ZYAdGameShow mInstance = null;
	private Activity _activity = null; //! 上下文
	private ViewGroup _layer = null; //! 互推显示的层
	/**
	 * The view now shown in each slot, or null when the slot is empty.
	 */
	private View _triangle = null;
	private View _circle = null;
	private View _direct = null;
	private OkHttpClient client = new OkHttpClient();

	public ZYAdGameShow(Activity activity) {
		_activity = activity;
		// Each construction overwrites the shared instance. getInstance returns null until one is
		// built.
		mInstance = this;
	}

	/**
	 * @brief 单例获取函数
	 */
	public static ZYAdGameShow getInstance() {
		return mInstance;
	}

	public void showAdGame(ViewGroup layer) {
		_layer = layer;
	}

	public void showTriangle(int type, float scale) {
		hideTriangle();
		// Example: density 2 and scale 1.5 give 72 × 2 = 144, then 216 px square.
		int size = (int) (dp(72) * scale);
		// Maps type 1 to 4 onto indices 0 to 3: (1+3)%4 = 0 is top-left and (4+3)%4 = 3 is
		// bottom-right.
		_triangle = show("triangle", "triButton", Color.rgb(230, 81, 0), new FrameLayout.LayoutParams(size, size, TRIANGLE_GRAVITY[(type + 3) % 4]));
	}

	public void hideTriangle() {
		_triangle = remove(_triangle);
	}

	/**
	 * @param pos：按钮左上角在层中的位置（宽、高的比例）
	 */
	public void showCircle(PointF pos, float scale) {
		hideCircle();
		int size = (int) (dp(64) * scale);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		// Margins come from the layer's current size. Example: pos (0.5, 0.25) on a 1080×1920
		// layer gives left 540 and top 480. A layer not yet laid out has size 0, which puts the
		// button at the corner.
		lp.leftMargin = (int) (pos.x * _layer.getWidth());
		lp.topMargin = (int) (pos.y * _layer.getHeight());
		_circle = show("circle", "button", Color.rgb(21, 101, 192), lp);
		// show always gives the tile a GradientDrawable background, so the cast holds and turns
		// the tile oval.
		if (_circle != null) {
			((GradientDrawable) _circle.getBackground()).setShape(GradientDrawable.OVAL);
		}
	}

	public void hideCircle() {
		_circle = remove(_circle);
	}

	/**
	 * @brief 全屏大图，右上角关闭
	 */
	public void showDirect() {
		_direct = remove(_direct);
		final FrameLayout frame = new FrameLayout(_activity);
		// The tile goes into the frame first, and the frame joins the layer only after the close
		// button is added. When no game can be picked, nothing reaches the layer.
		if (show(frame, "direct", "img", Color.rgb(46, 125, 50), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) == null) {
			return;
		}
		TextView close = new TextView(_activity);
		close.setText("✕");
		close.setTextSize(24);
		close.setTextColor(Color.WHITE);
		close.setGravity(Gravity.CENTER);
		close.setBackgroundColor(Color.rgb(66, 66, 66));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the whole frame, tile and close button together.
				_direct = remove(_direct);
			}
		});
		frame.addView(close, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.RIGHT));
		_layer.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_direct = frame;
	}

	private View show(String recordKey, String imageColumn, int color, ViewGroup.LayoutParams lp) {
		return show(_layer, recordKey, imageColumn, color, lp);
	}

	/**
	 * @brief 随机选一个未安装的互推游戏加到parent，点击打开游戏地址；展示和点击都计入统计
	 */
	private View show(ViewGroup parent, final String recordKey, String imageColumn, int color, ViewGroup.LayoutParams lp) {
		// The list is rebuilt on every call, so a game installed since the last show drops out.
		ArrayList<ContentValues> games = new ArrayList<ContentValues>();
		for (ContentValues game : ZYGameServer.getInstance().getGameList()) {
			if (!ZYGameServer.getInstance().isInstalled(game.getAsString("packageName"))) {
				games.add(game);
			}
		}
		// The layer is checked even when parent is another group, as it is for the full-screen
		// frame.
		if (_layer == null || games.isEmpty()) {
			return null;
		}
		// Picks uniformly among the uninstalled games.
		final ContentValues game = games.get(new Random().nextInt(games.size()));
		final TextView view = new TextView(_activity);
		view.setText("GAME");
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setColor(color);
		view.setBackground(placeholder);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getAsString("url")));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_activity.startActivity(intent);
				// The key becomes, for example, "triangle_click" or "direct_click".
				ZYAdStatistics.getInstance().statistics(game.getAsString("zyno"), recordKey + "_click");
			}
		});
		parent.addView(view, lp);
		// The show is counted when the tile is added, before its image loads.
		ZYAdStatistics.getInstance().statistics(game.getAsString("zyno"), recordKey + "_show");
		// imageColumn chooses the game's image field for this slot: "triButton", "button" or
		// "img".
		loadImage(game.getAsString(imageColumn), view);
		return view;
	}

	private View remove(View view) {
		// A view that is null or already detached is left alone. The method always returns null,
		// so each caller clears its slot in the same line.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return null;
	}

	/**
	 * @brief 后台线程下载图片，UI线程替换占位色
	 */
	private void loadImage(String url, final TextView view) {
		HttpUrl httpUrl = HttpUrl.parse(url);
		if (httpUrl == null) {
			return;
		}
		client.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final Bitmap bitmap;
				// try-with-resources closes the body after decoding, even when decoding throws.
				try (ResponseBody body = response.body()) {
					bitmap = BitmapFactory.decodeStream(body.byteStream());
				}
				if (bitmap != null) {
					// The callback runs on OkHttp's worker thread, so the swap is sent to the UI
					// thread. The text is cleared so the label does not draw over the image.
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setText(null);
							view.setBackground(new BitmapDrawable(_activity.getResources(), bitmap));
						}
					});
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}
		});
	}

	private int dp(float value) {
		// Truncates rather than rounds. Example: 72dp at density 2.625 is 189.0 and gives 189,
		// while 10dp at 2.75 gives 27 here against 28 from ZYAGApiUtils.dip2px.
		return (int) (value * _activity.getResources().getDisplayMetrics().density);
	}
}
