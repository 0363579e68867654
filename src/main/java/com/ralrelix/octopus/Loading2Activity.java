/*
 * Splash activity that shows a loading image and, when online, runs the start-up chain through one
 * Handler before moving on to MainActivity or InitActivity. A worker waits for the web binder,
 * then GET_HTTP_IP fetches the base URL, CHECK_VESION reads config and may offer an APK download,
 * and GET_MYTAGS plus ADD_ADS store tags and show an ad. IS_IN_ONCE then polls until the ad phase
 * is over and routes onward. The flags hasLoadAds, adClicked and adCount are shared between the
 * handler, the ad callbacks and onResume, and they decide when that polling may leave the screen.
 */
package com.ralrelix.octopus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ralrelix.octopus.entity.InitOver;
import com.ralrelix.octopus.entity.SetLite;
import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus.service.ExampleUtil;
import com.ralrelix.octopus.service.WebBinder;
import com.ralrelix.octopus.util.zhongyin.GetPublicKey;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.PDM;
import com.ralrelix.pdm.util.DownUtil;
import com.ralrelix.pdm.util.ImageUtil;
import com.ralrelix.pdm.util.Print;
import com.ralrelix.pdm.util.Util;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class Loading2Activity extends BaseActivity {
	/**
	 * Message codes for the handler; each step's callback sends the code of the next step, so the
	 * steps run in order.
	 */
	private final int GET_HTTP_IP = 1;
	private final int CHECK_VESION = 2;
	private final int GET_MYTAGS = 3;
	private final int IS_IN_ONCE = 4;
	private final int MATCH_SINGER = 5;
	private final int ADD_ADS = 6;
	private final int ADS_SHOW_OVER = 7;

	/**
	 * Kept in a field so that the listener and the background download thread use the same
	 * downloader.
	 */
	private DownUtil downUtil;
	/**
	 * JSON text of the matched item, passed to InitActivity as the "obj" extra.
	 */
	private String stars;
	private AQuery query;
	private ImageView imageView;
	private ImageView logoImg;
	private FrameLayout adLayout;
	private ImageView adsImg;
	private TextView loadTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_loading);
		String pubkey = GetPublicKey.getSignInfo(this);
		Log.w("pubkey", "----"+pubkey);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A click on the ad leaves IS_IN_ONCE without navigating or re-posting, so coming back
		// here restarts that polling.
		if (adClicked) {
			adClicked = false;
			handler.sendEmptyMessage(IS_IN_ONCE);
		}
	}

	@Override
	public void bindView() {
		PDM.start(this);
		query = new AQuery(this);
		imageView = (ImageView) bindViewByHorizontalAdapteId(R.id.img);
		adsImg = (ImageView) bindViewByHorizontalAdapteId(R.id.img1);
		loadTxt = (TextView) findViewById(R.id.load_textview);
		adLayout = (FrameLayout) findViewById(R.id.ad_layout);
		logoImg = (ImageView) findViewById(R.id.logo_img);
	}

	@Override
	public void bindData() {
		// Writes the bundled icon to the cache path; savePicture skips the write when the file is
		// already there.
		Bitmap endBitmap = BitmapFactory.decodeResource(
				Loading2Activity.this.getResources(), R.drawable.login_icon);
		savePicture(endBitmap);
		AQuery aq = new AQuery(Loading2Activity.this);
		Bitmap bitmapLoading = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.loading));
		aq.id(imageView).image(bitmapLoading).visible();
		// Keeps the splash image at 2:3 (width to height). For 720x1280 the ratio is 0.5625 <
		// 0.667, so height is 1280 and width 853; for 1080x1440 the ratio is 0.75, so width is
		// 1080 and height 1620.
		if (PDM.SCREEN_WIDTH * 1.0 / PDM.SCREEN_HEIGHT < 2.0 / 3.0) {
			imageView.getLayoutParams().height = PDM.SCREEN_HEIGHT;
			imageView.getLayoutParams().width = PDM.SCREEN_HEIGHT * 2 / 3;
		} else {
			imageView.getLayoutParams().width = PDM.SCREEN_WIDTH;
			imageView.getLayoutParams().height = PDM.SCREEN_WIDTH * 3 / 2;
		}
		// Posted so it runs after layout, when the window's visible frame is known; frame.top is
		// the space above the content, and SHOW_HEIGHT is what is left below it.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				Rect frame = new Rect();
				Loading2Activity.this.getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				PDM.SHOW_HEIGHT = PDM.SCREEN_HEIGHT - frame.top;
				// For a width of 640: h=960, h2=166, h1=124. With SHOW_HEIGHT 1000 the spare 40 is
				// below h1, so the ad is centred and the logo hidden. With 1100 the spare 140 gets
				// the small logo and a margin of (140-124)/2=8. With 1200 the spare 240 gets the
				// tall logo and a margin of 37.
				int h = PDM.SCREEN_WIDTH * 3 / 2;
				int h2 = PDM.SCREEN_WIDTH * 166 / 640;
				int h1 = PDM.SCREEN_WIDTH * 124 / 640;
				adsImg.getLayoutParams().width = PDM.SCREEN_WIDTH;
				adsImg.getLayoutParams().height = h;
				FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
						PDM.SCREEN_WIDTH, h);
				if (PDM.SHOW_HEIGHT - h < h1) {
					adsParams.gravity = Gravity.CENTER_VERTICAL;
					adsImg.setLayoutParams(adsParams);
					logoImg.setVisibility(View.GONE);
				} else if (PDM.SHOW_HEIGHT - h >= h1
						&& PDM.SHOW_HEIGHT - h < h2) {
					FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
							PDM.SCREEN_WIDTH, h1);
					adsParams.gravity = Gravity.TOP;
					adsImg.setLayoutParams(adsParams);
					logoParams.gravity = Gravity.BOTTOM;
					logoParams.bottomMargin = (PDM.SHOW_HEIGHT - h - h1) / 2;
					logoImg.setLayoutParams(logoParams);
					logoImg.setBackgroundResource(R.drawable.bot_log1);
				} else {
					FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
							PDM.SCREEN_WIDTH, h2);
					adsParams.gravity = Gravity.TOP;
					adsImg.setLayoutParams(adsParams);
					logoParams.gravity = Gravity.BOTTOM;
					logoParams.bottomMargin = (PDM.SHOW_HEIGHT - h - h2) / 2;
					logoImg.setLayoutParams(logoParams);
					logoImg.setBackgroundResource(R.drawable.bot_log);
				}
			}
		});

		// With no connection every server step is skipped and MainActivity opens directly.
		boolean isConnected = ExampleUtil.isConnected(this);
		if (isConnected) {
			Log.i("Loading2Activity", "网络");
			startThread(new Runnable() {
				@Override
				public void run() {
					// The worker polls every 500 ms until the binder exists; the handler, created
					// with the activity, then runs GET_HTTP_IP on the activity's thread.
					while (getWebBinder() == null) {
						Util.sleep(500);
					}
					handler.sendEmptyMessageDelayed(GET_HTTP_IP, 200);
				}
			});


		} else {
			Log.i("Loading2Activity", "\u5ba6\u5c91");
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}

	}

	@Override
	public void bindListener() {

		adLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Loading2Activity", "1111");
				// Sets adClicked so that the 5 s auto-dismiss and IS_IN_ONCE hold off until
				// onResume clears the flag.
				getWebBinder().guangGaoRequest(Loading2Activity.this,
						application.getServerId());
				adClicked = true;
			}
		});

	}

	private void savePicture(Bitmap bitmap) {
		// The file is written only when absent, as a JPEG at quality 100; any failure, such as a
		// missing directory, is only printed.
		String strFileName = "/sdcard/octopus/cache/pic/low/" + "icon.jpg";
		File file = new File(strFileName);
		if (!file.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True once the ad phase is finished or given up; IS_IN_ONCE will not leave this screen while
	 * it is false.
	 */
	private boolean hasLoadAds = false;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Network cases start the binder's request on a worker; the callbacks below send the
			// next code.
			case GET_HTTP_IP:
				startThread(getWebBinder().getHTTP(getHttpIPCallback));
				break;
			case CHECK_VESION:
				startThread(getWebBinder().version(thiz(), checkVersionCallback));
				break;
			case GET_MYTAGS:
				startThread(getWebBinder().getMyTags(
						application.getServerId(), getMyTagsCallback));
				break;
			case IS_IN_ONCE:
				Print.out("has~~~" + hasLoadAds);
				// Polls every 200 ms until the ad phase ends. Each tick increments adCount, and on
				// the 11th tick (about 2.2 s) hasLoadAds is forced true, so the next tick
				// proceeds. adCount is never reset.
				if (hasLoadAds) {
					InitOver io = new InitOver(thiz());
					// If InitOver reports set-up done, go to MainActivity; otherwise match artists
					// to build the initial selection.
					if (io.getIsOver()) {
						if (!adClicked) {
							startActivity(new Intent(thiz(), MainActivity.class));
							finish();
						}
					} else {
						handler.sendEmptyMessage(MATCH_SINGER);
					}
				} else {
					adCount++;
					handler.sendEmptyMessageDelayed(IS_IN_ONCE, 200);
					if (adCount > 10) {
						hasLoadAds = true;
					}
				}
				break;
			case MATCH_SINGER:
				startThread(getWebBinder().getReCommentStar(
						application.getServerId(), getSinger(),
						matchSingerCallback));
				break;
			case ADD_ADS:
				// Clears the gate so polling waits for the ad; setImg or setPreAds sets it again
				// through ADS_SHOW_OVER.
				hasLoadAds = false;
				Log.i("Loading2Activity", Const.URL_ADS_IMAGE);
				setImg(Const.URL_ADS_IMAGE);

				break;
			case ADS_SHOW_OVER:
				hasLoadAds = true;
				break;
			}
		};
	};

	private void downLoadApk(final String url) {
		// The same path is rebuilt in loadOver, so both must stay identical for the installer to
		// find the file.
		File localFile = new File("/sdcard/八爪娱乐" + Util.getFileName(url));
		if (localFile.exists()) {
			localFile.delete();
		}

		downUtil = new DownUtil();
		downUtil.addFile(url, "/sdcard/八爪娱乐", -1);
		downUtil.setOnDownLoadListener(new DownUtil.OnDownLoadListener() {
			@Override
			public void onDownLoading(final int persent) {
				// Progress arrives off the UI thread and is posted back before touching loadTxt.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadTxt.setText(getResources().getString(
								R.string.alreay_downloaded)
								+ persent + "%");
						if (persent == 100) {
							loadOver(url);
						}
					}
				});

			}

			@Override
			public void onComplete(boolean isComplete) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadOver(url);
					}
				});
			}
		});

		startThread(new Runnable() {
			@Override
			public void run() {
				downUtil.startDownLoad();
			}
		});

		// Shows 0% at once, before the first progress callback arrives.
		loadTxt.setText(getResources().getString(R.string.alreay_downloaded)
				+ "0%");
		loadTxt.setVisibility(View.VISIBLE);
	}

	private void loadOver(final String url) {
		loadTxt.setVisibility(View.GONE);
		File apkfile = new File("/sdcard/八爪娱乐" + Util.getFileName(url));
		// Without the file a toast is shown; otherwise the package installer opens on the file URI
		// and this activity finishes.
		if (!apkfile.exists()) {
			Toast.makeText(this, R.string.file_open_fail, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(0, 1000);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			startActivity(i);
			finish();
		}

	}

	private String getSinger() {
		// The selection closes the parenthesis the provider wraps around it and appends GROUP BY
		// artist, so each row is one artist with its track count.
		String[] projection = { Media.ARTIST + ", count(" + Media.ARTIST + ") as count" };
		String selection = Media.ARTIST + " != '<unknown>' ) "
				+ " group by " + " ( " + Media.ARTIST; // 以artist分组
		String sortOrder = "count desc"; // 按count降序
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
				null, sortOrder);

		String str = "";
		// Builds a comma-joined list ordered by track count, with a trailing comma, e.g. "A,B,";
		// gives "" when the cursor is null or empty.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String artist = cursor.getString(cursor
						.getColumnIndex(Media.ARTIST));
				str += artist + ",";
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return str;

	}

	/**
	 * Gives the activity as a Context inside anonymous classes, where this would be the inner
	 * object.
	 */
	private final Context thiz() {
		return Loading2Activity.this;
	}

	private int adCount = 0;
	private boolean adClicked = false;

	public void setImg(String url) {
		// Loads the ad scaled to screen width. On failure it falls back to the stored ad. On
		// success it caches the file on a worker, shows the ad over the splash, remembers the URL
		// in SetLite and ends the ad phase after 5 s unless the ad was clicked.
		query.id(adsImg).image(url, false, false, PDM.SCREEN_WIDTH, 0,
				new BitmapAjaxCallback() {
					@Override
					protected void callback(final String adUrl, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						super.callback(adUrl, iv, bm, status);
						if (bm == null) {
							setPreAds();
						} else {
							startThread(new Runnable() {
								@Override
								public void run() {
									ImageUtil.setAdsImg(adUrl,
											"/sdcard/octopus/cache/pic/mid/");
								}
							});
							adsImg.setVisibility(View.VISIBLE);
							imageView.setVisibility(View.GONE);
							SetLite setLite = new SetLite(thiz());
							setLite.setAds(adUrl);
							adLayout.setVisibility(View.VISIBLE);
							if (!adClicked) {
								handler.sendEmptyMessageDelayed(ADS_SHOW_OVER,
										5000);
							}
						}
					}
				});

	}

	/**
	 * Fallback to the last saved ad URL; with none saved the ad phase ends at once.
	 */
	private void setPreAds() {
		final SetLite setLite = new SetLite(thiz());
		if (setLite.getAds() == null) {
			handler.sendEmptyMessage(ADS_SHOW_OVER);
		} else {
			startThread(new Runnable() {
				@Override
				public void run() {
					final File file = ImageUtil.setImage(setLite.getAds(),
							"/sdcard/octopus/cache/pic/mid/");
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					// Reads only the bounds; a zero width or height means the cached file is not a
					// usable image, so the ad phase ends without showing it.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if ((opt.outHeight == 0) || (opt.outWidth == 0)) {
								handler.sendEmptyMessage(ADS_SHOW_OVER);
							} else {
								query.id(adsImg).image(file, PDM.SCREEN_WIDTH);
								adsImg.setVisibility(View.VISIBLE);
								imageView.setVisibility(View.GONE);
								adLayout.setVisibility(View.VISIBLE);
								// The saved ad ends its phase after only 200 ms, against 5 s for a
								// freshly loaded one.
								handler.sendEmptyMessageDelayed(ADS_SHOW_OVER,
										200);
							}
						}
					});
				}
			});
		}
	}

	private Script getHttpIPCallback = new Script() {
		@Override
		public boolean onResult(String resultcode, String errmessage,
				JSONObject jsonObject) {
			// On "-1" the chain stops after the toast; nothing re-sends GET_HTTP_IP.
			if (resultcode.equals("-1")) {
				Toast.makeText(Loading2Activity.this,
						R.string.network_error, 2000).show();
			} else {
				// Picks the base URL by app version, e.g. "1.2.3" gives the key "v_1_2_3".
				String key = "v_"+ PDM.VERSION.replaceAll("\\.", "_");
				WebBinder.BASE_URL = Util.getString(jsonObject, key);
				handler.sendEmptyMessage(CHECK_VESION);
			}
			return false;
		}
	};

	private Script checkVersionCallback = new Script() {
		@Override
		public boolean onResult(String resultcode, String errmessage,
				JSONObject obj) {
			// Config values are stored into Const before the result code is checked, so they are
			// filled whatever the code is.
			final JSONObject js = Util.getJsonObject(obj, "data");
			Const.HTTP_RESET = Util.getString(js, "reset");
			Const.HTTP_APPS = Util.getString(js, "recommend_apps");
			Const.SHOW_APPS = Util.getBoolean(js, "is_show_apps");
			Const.URL_ADS_IMAGE = Util.getString(js, "ads_img_url");
			// On "0" an update dialog appears; when is_must_update is true there is no negative
			// button, so only the download path stays open.
			if (resultcode.equals("0")) {
				boolean isUpdate = Util.getBoolean(js, "is_must_update");
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						thiz());
				builder.setTitle(Util.getString(js, "title"));
				builder.setMessage(Util.getString(js, "message"));
				builder.setPositiveButton(
						Loading2Activity.this.getResources().getText(
								R.string.immediately_download),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downLoadApk(Util.getString(js, "http_url"));
								builder.create().dismiss();
							}
						});
				if (!isUpdate) {
					builder.setNegativeButton(
							Loading2Activity.this.getResources().getText(
									R.string.not_update),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									builder.create().dismiss();
									handler.sendEmptyMessage(GET_MYTAGS);
									handler.sendEmptyMessage(ADD_ADS);
								}
							});
				}
				builder.create().show();

			} else if (resultcode.equals("-1")) {
				Toast.makeText(Loading2Activity.this, R.string.network_error,
						2000).show();
			} else {
				// Any other code skips the update dialog and goes straight on to tags and ads.
				handler.sendEmptyMessage(GET_MYTAGS);
				handler.sendEmptyMessage(ADD_ADS);
			}
			return false;
		}
	};

	private ObjectScript matchSingerCallback = new ObjectScript() {
		@Override
		public boolean onResult(String resultcode, String errmessage,
				JSONObject obj) {
			if (resultcode.equals("-1")) {
				Toast.makeText(Loading2Activity.this, R.string.network_error,
						2000).show();
			}
			return resultcode.equals("0");
		}

		@Override
		public void onItem(JSONObject obj) {
			// The whole matched item goes to InitActivity as text, and this screen closes.
			stars = obj.toString();
			Intent resetIntent = new Intent(thiz(), InitActivity.class);
			resetIntent.putExtra("obj", stars);
			startActivity(resetIntent);
			finish();
		}
	};

	private ArrayScript getMyTagsCallback = new ArrayScript() {
		@Override
		public boolean onResult(String resultcode, String errmessage,
				JSONObject obj) {
			// "m0002" skips storing tags and starts the polling at once; every result clears the
			// stored tags.
			if (resultcode.equals("m0002")) {
				handler.sendEmptyMessage(IS_IN_ONCE);
			} else if (resultcode.equals("-1")) {
				Toast.makeText(Loading2Activity.this, R.string.network_error,
						2000).show();
			}
			application.getSqlite().delAll();
			return resultcode.equals("0");
		}

		@Override
		public void onItem(int position, int length, final JSONObject item) {
			String tagname = Util.getString(item, "channel_info_id");
			application.getSqlite().addTag(tagname);
			// Polling starts only after the last item, so every tag is stored before navigation.
			if (position == length - 1) {
				handler.sendEmptyMessage(IS_IN_ONCE);
			}
		}
	};

}
