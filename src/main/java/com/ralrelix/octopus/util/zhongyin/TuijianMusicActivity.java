/*
 * Shows a fixed list of 36 songs and lets the user fetch a full-song download link, or preview or
 * download a ring for a song, through the music SDK's manager interfaces. Clicking a row attaches
 * listeners to that row's two icons, and each icon opens a confirmation dialog whose callback
 * calls the SDK with the song's ID. Results come back through SDK callbacks or background threads
 * and reach the UI thread through handler, which shows toasts or starts playback, or through
 * showDownloadAlertDialog, which can start a file download on another thread. At startup
 * InitThread runs the SDK environment setup and sends its result to mUIHandler, which shows it in
 * a dialog.
 */
package com.ralrelix.octopus.util.zhongyin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.FullSongManagerInterface;
import com.cmsc.cmmusic.common.VibrateRingManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtPrelistenRsp;
import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.cmsc.cmmusic.init.InitCmmInterface;
import com.ralrelix.octopus.Baoyue6Activity;
import com.ralrelix.octopus2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class TuijianMusicActivity extends Activity {
	private static final String LOG_TAG = "CMMusicDemo";
	/**
	 * An OrderResult counts as usable only when getResCode() equals this string; any other code,
	 * or a null result, makes showDownloadAlertDialog show the cancel toast instead of a dialog.
	 */
	private static final String SUCCESS = "000000";
	/**
	 * Message codes for handler. CRBT_PRELISTEN expects a CrbtPrelistenRsp in obj and
	 * RING_PRELISTEN a DownloadResult. A null obj in either means the preview failed.
	 */
	private static final int DOWNLOAD_START = 110;// 开始下载
	private static final int DOWNLOAD_SUCCESS = 111;// 下载成功！请在{0}中查看！
	private static final int DOWNLOAD_FAIL = 112;// 下载失败！
	private static final int CRBT_PRELISTEN = 113;// 彩铃试听
	private static final int RING_PRELISTEN = 114;// 振铃试听

	private ListView listView;
	private TextView xt_title;
	private Button bt_back;
	private ImageView bao1_img, bao2_img, bao3_img, bao4_img, bao5_img,
			bao6_img, banner;
	/**
	 * This screen's handler; background threads send their results to it.
	 */
	private Handler handler;
	private Context context = this;
	private ProgressDialog dialog;

	/**
	 * music, name and music_no are parallel arrays of 36 entries each: index i gives a title, its
	 * artist and the ID sent to the SDK, and list positions index all three. A name array shorter
	 * than music makes the list-building loop in onCreate throw ArrayIndexOutOfBoundsException.
	 */
	String music[] = { "邂逅爱情", "无数的黑夜", "吻你的灵魂", "忘却流年", "忘了回忆", "忘记你很难",
			"颓废的爱情", "宿命的安排", "秋雨的温柔", "情意深", "拉紧你的手", "分手可以不要理由", "放手以后",
			"把爱藏在心里面", "爱需要争取", "为你一个人着迷", "天涯任我闯", "你是天空我是云", "留不住的幸福",
			"离家的人", "就这样吧", "情书4", "闷酒", "单打独豆", "旧人礼堂", "原来我们都变了模样",
			"只要你过得比我开心", "可以梦想", "我是吃货不是胖纸", "可惜你看不见", "母乳爱", "雨滴玫瑰",
			"扫灭蛮夷定河山（豫剧）", "劝我在家少在外（晋剧）", "但愿我主把兵排（豫剧）", "日头落西山（晋剧）" };
	String name[] = { "郭旭岗", "郭旭岗", "郭旭岗", "郭旭岗", "郭旭岗", "郭旭岗",
			"郭旭岗", "郭旭岗", "郭旭岗", "郭旭岗", "郭旭岗", "凌劲", "凌劲", "凌劲",
			"凌劲", "凌劲", "凌劲", "凌劲", "凌劲", "凌劲", "熊胡杰", "诶姆", "邓育彬",
			"熊胡杰", "熊胡杰", "熊胡杰", "熊胡杰", "刘家昱等群星", "陈绍康", "邓育彬", "徐靓",
			"苏子扬", "侯变芳", "姜技云", "侯变芳", "姜技云" };
	String music_no[] = { "60067602746", "60067602745", "60067602744",
			"60067602743", "60067602742", "60067602741", "60067602740",
			"60067602739", "60067602738", "60067602737", "60067602736",
			"60067602750", "60067602749", "60067602748", "60067602747",
			"60067602755", "60067602754", "60067602753", "60067602752",
			"60067602751", "60081602675", "60081602674", "60081602673",
			"60081602672", "60081602671", "60081602669", "60081602668",
			"60081602646", "60081602652", "60081602644", "60081602643",
			"60070400461", "60069801566", "60069801530", "60069801584",
			"60069801592" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature has to be called before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tuijian_music);
		setTitle("");
		// Runs before any thread or click can send messages to handler.
		initHandler();
		// The SDK is set up here on the main thread before InitThread starts and calls initCmmEnv.
		InitCmmInterface.initSDK(this);

		new InitThread().start();

		listView = (ListView) findViewById(R.id.list);
		findViewById(R.id.ll3).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TuijianMusicActivity.this,
						Baoyue6Activity.class);
				// Passes the current value of the boolean field init under the key "init".
				i.putExtra("init", init);
				startActivity(i);
			}
		});

		// Builds one map per song with the keys "music" and "name"; SimpleAdapter binds those keys
		// in order to music_tv and name_tv in each item_music row.
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < music.length; i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("music", music[i]);
			hm.put("name", name[i]);
			data.add(hm);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.item_music, new String[] { "music", "name" },
				new int[] { R.id.music_tv, R.id.name_tv });

		listView.setAdapter(simpleAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Log.i("sss", "====================position = " + position);

				ImageView quanqu_img = (ImageView) view
						.findViewById(R.id.quanqu_img);
				ImageView lingsheng_img = (ImageView) view
						.findViewById(R.id.lingsheng_img);
				// Row icons only get listeners after the row itself is clicked once; they take the
				// song from the row's place in the list when tapped, as a recycled row shows another song.
				quanqu_img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final int position = listView.getPositionForView(v);
						Log.i("sss", "====================position全曲 = "
								+ position);
						// The dialog hands this ID back unchanged as musicId when confirmed, so
						// the SDK call below always uses music_no at the tapped row's position.
						showParameterDialog("下载全曲", music_no[position],
								new ParameterCallback() {
									@Override
									public void callback(final String musicId) {
										FullSongManagerInterface
												.getFullSongDownloadUrl(
														TuijianMusicActivity.this,
														musicId,
														new CMMusicCallback<OrderResult>() {

															@Override
															public void operationResult(
																	OrderResult downloadResult) {
																// Uses the same position the ID came from, so the
																// dialog's title and the saved file name match the
																// requested song.
																showDownloadAlertDialog(
																		position,
																		downloadResult,
																		"全曲下载");
																Log.d("!@#123全曲：：",
																		"FullSong Download result is "
																				+ downloadResult);
															}
														});
									}
								});
					}
				});
				lingsheng_img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final int position = listView.getPositionForView(v);
						Log.i("sss", "====================position铃声 = "
								+ position);
						showParameterDialogs("试听/下载振铃", music_no[position],
								new ParameterCallbacks() {
									@Override
									public void callback(final String musicId,
											int flag) {
										Log.i("TAG", "musicId = " + musicId);
										// Flag 0 comes from the neutral preview button and 1 from
										// the confirm button in showParameterDialogs; any other
										// value does nothing.
										if (flag == 0) { // 试听

											// getRingPrelisten returns its result directly, so it
											// runs on its own thread. The result goes to the UI
											// thread as RING_PRELISTEN; a null result shows the
											// preview-failed toast.
											new Thread(new Runnable() {

												@Override
												public void run() {
													DownloadResult result = VibrateRingManagerInterface
															.getRingPrelisten(
																	getApplicationContext(),
																	musicId);
													handler.obtainMessage(
															RING_PRELISTEN, result)
															.sendToTarget();
												}
											}).start();

										} else if (flag == 1) {// 下载
											// Asks the SDK for the ring's download link; the
											// result goes to showDownloadAlertDialog titled "铃声",
											// which decides from its result code whether to offer
											// the download.
											VibrateRingManagerInterface
													.queryVibrateRingDownloadUrl(
															TuijianMusicActivity.this,
															musicId,
															new CMMusicCallback<OrderResult>() {

																@Override
																public void operationResult(
																		OrderResult downloadResult) {
																	showDownloadAlertDialog(
																			position,
																			downloadResult,
																			"铃声");
																	Log.d("铃声：：",
																			"vRing Download result is "
																					+ downloadResult);
																}
															});
										}

									}
								});
					}
				});
			}
		});

		listView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selection, such as moving through the list with a keypad, changes whether the
				// list or the controls inside its rows get focus first.
				if (parent.getDescendantFocusability() == 0) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				} else {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					// After this branch, only this last value remains in effect.
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no row selected, child views inside rows get focus before the list.
				parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

			}
		});
	}

	/**
	 * Shows a confirmation dialog; confirm passes music_no to callback unchanged, while cancel has
	 * no listener and only closes the dialog. With a null callback, confirm just closes the dialog
	 * too.
	 */
	void showParameterDialog(String title, final String music_no,
			final ParameterCallback callback) {
		new Builder(TuijianMusicActivity.this)
				.setTitle(title)
				.setMessage("是否要" + title + "？点击确定查看详细信息")
				.setNegativeButton("取消", null)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (callback != null) {
									callback.callback(music_no);
								}
							}
						}).show();
	}

	private boolean init;

	/**
	 * position indexes music for both the prompt and the saved file name; UIHandler passes 1,
	 * which gives "无数的黑夜". Only the neutral "下载" button starts a download; the positive button
	 * only closes the dialog.
	 */
	private void showDownloadAlertDialog(final int position,
			final OrderResult downloadResult, String title) {
		if (downloadResult != null
				&& downloadResult.getResCode().equals(SUCCESS)) {
			new Builder(TuijianMusicActivity.this)
					.setTitle(title)
					.setMessage("您是否想要下载 " + music[position])
					.setPositiveButton("确认", null)
					.setNeutralButton("下载",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A null or empty link shows the failure toast at once and
									// starts no thread.
									if (downloadResult.getDownUrl() != null
											&& downloadResult.getDownUrl()
													.length() > 0) {
										// The download runs on its own thread. DOWNLOAD_START is sent
										// before it and DOWNLOAD_SUCCESS or DOWNLOAD_FAIL after, and
										// handler turns each into a toast on the UI thread. The file is
										// named after the title, e.g. position 21 gives "情书4.mp3".
										new Thread() {
											public void run() {
												// Message.obtain takes a message from Android's
												// shared pool instead of allocating a new one.
												Message msg = Message.obtain();
												msg.what = DOWNLOAD_START;
												handler.sendMessage(msg);
												boolean downloaded = Download
														.download(
																downloadResult
																		.getDownUrl(),
																music[position]
																		+ ".mp3");
												if (downloaded) {
													Message msg1 = Message
															.obtain();
													msg1.what = DOWNLOAD_SUCCESS;
													handler.sendMessage(msg1);
												} else {
													Message msg2 = Message
															.obtain();
													msg2.what = DOWNLOAD_FAIL;
													handler.sendMessage(msg2);
												}
											}
										}.start();
										// 正在下载;
									} else {
										Toast.makeText(TuijianMusicActivity.this,
												"下载失败！", Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
		} else {
			Toast.makeText(TuijianMusicActivity.this, "取消下载", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Like showParameterDialog but with three buttons: cancel closes the dialog, the neutral
	 * preview button passes flag 0 and confirm passes flag 1, each with the same music_no.
	 */
	void showParameterDialogs(String title, final String music_no,
			final ParameterCallbacks callback) {
		new Builder(TuijianMusicActivity.this)
				.setTitle(title)
				.setMessage("是否要" + title + "？点击确定查看详细信息")
				.setNegativeButton("取消", null)
				.setNeutralButton("试听", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.callback(music_no, 0);
						}
					}
				})
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.callback(music_no, 1);
						}
					}
				}).show();
	}

	/**
	 * The no-argument Handler binds to the calling thread's looper, which here is the main thread
	 * since onCreate calls this. Replacing dispatchMessage means messages come straight to this
	 * switch without going through handleMessage; handler is only sent messages, never posted
	 * Runnables.
	 */
	private void initHandler() {
		handler = new Handler() {

			public void dispatchMessage(android.os.Message msg) {
				switch (msg.what) {
				case DOWNLOAD_START:
					Toast.makeText(getApplicationContext(), "开始下载",
							Toast.LENGTH_LONG).show();
					break;
				case DOWNLOAD_SUCCESS:
					// Shows Download.downloadPath, the folder that Download.download writes into.
					Toast.makeText(
							getApplicationContext(),
							"下载成功！" + "请在" + Download.downloadPath + "中查看！",
							Toast.LENGTH_LONG).show();
					break;
				case DOWNLOAD_FAIL:
					Toast.makeText(getApplicationContext(), "下载失败！",
							Toast.LENGTH_LONG).show();
					break;
				case CRBT_PRELISTEN:
					if (msg.obj == null) {
						Toast.makeText(getApplicationContext(), "试听失败!",
								Toast.LENGTH_LONG).show();
					} else {
						CrbtPrelistenRsp c = (CrbtPrelistenRsp) msg.obj;
						Log.w("debug", msg.obj.toString());
						// Starts streaming the preview from the URL in the response.
						MediaPlayerUtil.musicPlay(c.getStreamUrl());
					}
					break;
				case RING_PRELISTEN:
					if (msg.obj == null) {
						Toast.makeText(getApplicationContext(), "试听失败!",
								Toast.LENGTH_LONG).show();
					} else {
						DownloadResult result = (DownloadResult) msg.obj;
						// For a ring preview the download URL itself is what gets played.
						MediaPlayerUtil.musicPlay(result.getDownUrl());
					}
					break;

				default:
					break;
				}
			};
		};
	}

	// =======================UI界面相关操作=================================
	private ProgressDialog mProgress = null;
	/**
	 * Created during field initialization on the main thread, so its messages and posts run on the
	 * UI thread even when sent from InitThread.
	 */
	private UIHandler mUIHandler = new UIHandler();

	/**
	 * what 0 carries InitThread's environment Hashtable and is shown through toString in a dialog;
	 * what 1 carries an OrderResult and reuses showDownloadAlertDialog with position 1. A null obj
	 * in either case takes the early return, so only the progress bar is hidden there.
	 */
	private class UIHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what = 0 comes from InitThread. A null result hides the progress bar and returns before
			// the shared dismiss code below.
			case 0:
				if (msg.obj != null) {
					new AlertDialog.Builder(TuijianMusicActivity.this)
							.setTitle("结果").setMessage(msg.obj.toString())
							.setPositiveButton("确认", null).show();
				} else {
					hideProgressBar();
					Toast.makeText(TuijianMusicActivity.this, "结果 = null",
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case 1:
				OrderResult or = (OrderResult) msg.obj;
				if (or != null) {
					showDownloadAlertDialog(1, or, "结果");
				} else {
					hideProgressBar();
					Toast.makeText(TuijianMusicActivity.this, "结果 = null",
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;

			}
			// Every handled message that does not return early, and any unknown what value,
			// reaches this point, which hides the progress bar and dismisses dialog if it is set.
			hideProgressBar();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Posting to mUIHandler lets this be called from any thread. A dialog is created only when
	 * none is showing, so a second call keeps the first message. It cannot be cancelled by the
	 * user, so only hideProgressBar removes it.
	 */
	void showProgressBar(final String msg) {
		Log.d(LOG_TAG, "showProgressBar invoked!");
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress == null) {
					mProgress = new ProgressDialog(TuijianMusicActivity.this);
					mProgress.setMessage(msg);
					mProgress.setIndeterminate(false);
					mProgress.setCancelable(false);
					mProgress.show();
				}
			}
		});
	}

	/**
	 * Posted to the same queue as showProgressBar, so it runs after any show that was posted
	 * earlier. Setting mProgress to null lets the next show create a new dialog.
	 */
	void hideProgressBar() {
		Log.d(LOG_TAG, "hideProgressBar invoked!");
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});
	}

	interface ParameterCallback {
		void callback(String musicId);
	}

	/**
	 * flag is 0 for a preview and 1 for a download, as set by showParameterDialogs.
	 */
	interface ParameterCallbacks {
		void callback(String musicId, int flag);
	}

	/** InitThread's looper, quit when the screen is destroyed. */
	private volatile Looper initLooper;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// initLooper stays null if InitThread has not reached Looper.prepare yet, and then there
		// is nothing to quit. Quitting it lets Looper.loop return so the thread's run method
		// finishes.
		if (initLooper != null) {
			initLooper.quit();
		}
	}

	/**
	 * Looper.prepare gives this thread a looper for code that needs one. Looper.loop then blocks
	 * until onDestroy quits that looper, so the thread stays alive after sending its result.
	 */
	class InitThread extends Thread {
		@Override
		public void run() {
			super.run();
			Looper.prepare();
			// Stored in the volatile field so that onDestroy, on the main thread, sees the looper
			// this thread created.
			initLooper = Looper.myLooper();
			Hashtable<String, String> env = InitCmmInterface
					.initCmmEnv(TuijianMusicActivity.this);
			// what 0 tells UIHandler this is the init result; a null env makes UIHandler show the
			// "结果 = null" toast.
			Message m = new Message();
			m.what = 0;
			m.obj = env;
			mUIHandler.sendMessage(m);
			Looper.loop();
		}
	}
}
