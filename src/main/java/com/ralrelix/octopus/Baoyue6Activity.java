/*
 * Shows a fixed list of thirty songs in a monthly package and lets the user subscribe, preview a
 * ringtone, or download a full song or ringtone. Tapping a row attaches listeners to its two
 * icons. Each icon opens a confirmation dialog, and the dialog's callback starts a worker thread
 * that queries the subscription. Depending on the returned code, it then requests either a
 * subscriber or a non-subscriber download URL. Results come back to the UI thread, where the
 * position-based showDownloadAlertDialog downloads on another worker thread and reports progress
 * as messages to the handler built in initHandler. bindData uses the views that bindView looks up,
 * so bindView must run first.
 */
package com.ralrelix.octopus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.VibrateRingManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtPrelistenRsp;
import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.cmsc.cmmusic.common.data.QueryResult;
import com.ralrelix.octopus.util.zhongyin.Download;
import com.ralrelix.octopus.util.zhongyin.MediaPlayerUtil;
import com.ralrelix.octopus2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The song tables are indexed by list position, and the monthly code is reused by every query, URL
 * request and subscribe call below.
 */
public class Baoyue6Activity extends BaseActivity {
	/*
	 * 包月编码
	 */
	private static final String cpMonthCode = "698039020020006732";

	private Button backBtn;
	// 下载购买按钮
	ImageView goumai_img;
	private TextView tishi_tv;
	private TextView zifeitishi_tv;
	private TextView zifeitishineirong_tv;
	/**
	 * These are message codes for the handler from initHandler. Its dispatchMessage switches on
	 * them, and a code it does not list is ignored.
	 */
	private static final int RING_DOWNLOAD = 115;
	private static final int RING_PRELISTEN = 114;
	private static final int CRBT_PRELISTEN = 113;
	private static final int DOWNLOAD_FAIL = 112;
	private static final int DOWNLOAD_SUCCESS = 111;
	private static final int DOWNLOAD_START = 110;
	ListView listView;

	private Context context;

	/**
	 * These are compared against getResCode() of query and URL results. Any code other than these
	 * two makes the query branches below do nothing.
	 */
	private static final String ORDER_SUCCESS = "000000";// 已订购，允许下载全曲

	private static final String ORDER_FAIL = "300002";// 未订购，不允许下载全曲

	private static final String SUCCESS = "0";//订购成功

	/**
	 * music, name and music_no each hold thirty entries that line up by index. Row 0 is music[0]
	 * by name[0], with catalogue number music_no[0], so an added song needs an entry at the same
	 * index in all three.
	 */
	String[] music = { "五羊", "超有范", "向世界出发", "燃烧的蔬菜", "爱情末班车",
			"我们要幸福", "温暖的冬天", "爱来了又走了", "悲哀岁月", "飞翔的梦", "我是一个伤透心的人",
			"我要抱紧你", "相思苦万千", "想着你入睡", "幸福给了谁", "雨滴玫瑰","最后的演出",
			"伤过无悔","依偎相恋","斩断情丝","爱的归宿","窗前怀念","飞舞的感觉","飞翔的速度","风的见证",
			"花瓣泪","寄托的愿望","开心的付出","倾诉也是幸福","守候你的心"
			};
	String[] name = { "柳丁", "柳丁", "柳丁", "柳丁", "苏子扬", "苏子扬", "林昌德", "苏子扬",
			"苏子扬", "苏子扬","苏子扬","苏子扬","苏子扬","苏子扬","苏子扬","苏子扬","苏子扬",
			"李丁","李丁","李丁","林昌德","林昌德","林昌德","林昌德"
			,"林昌德","林昌德","林昌德","林昌德","林昌德","林昌德"};
	// music_no数字
	String music_no[] = { "60070401051", "60070401050", "60070401049",
			"60070400564", "60070400479", "60070400468", "60070400442",
			"60070400480", "60070400477", "60070400470", "60070400467",
			"60070400466", "60070400465", "60070400463", "60070400462", 
			"60070400461", "60070400459", "60070400458", "60070400457",
			"60070400456","60070400455","60070400454","60070400452",
			"60070400451","60070400450","60070400449","60070400448",
			"60070400447","60070400446","60070400444"};

	/**
	 * Created with the activity, so it posts to the thread that built the activity.
	 * showProgressBar and hideProgressBar rely on this, which lets them be called from worker
	 * threads.
	 */
	private UIHandler mUIHandler = new UIHandler();

	private ProgressDialog mProgress = null;

	/* 弹出提示框，显示订购结果或者下载链接 */
	private void showDownloadAlertDialog(final OrderResult downloadResult, String title) {
		// This overload shows the result's raw text, and its 下载 button hands the URL to whichever
		// app handles ACTION_VIEW instead of downloading in-app. A null or empty URL makes the
		// button just close the dialog.
		if (downloadResult != null) {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(downloadResult.toString())
					.setPositiveButton("确认", null)
					.setNeutralButton("下载",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if(downloadResult.getDownUrl()!=null && downloadResult.getDownUrl().length()>0){
										Uri uri = Uri.parse(downloadResult.getDownUrl());
										final Intent it = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(it); // 意图
									}
								}
							}).show();
		} else {
			Toast.makeText(this, "结果 = null", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// context keeps the activity for use inside anonymous listeners, where "this" would mean
		// the listener.
		super.onCreate(savedInstanceState, R.layout.activity_baoyue6);
		context = this;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void bindView() {
		// 返回
		backBtn = (Button) bindViewById(R.id.back_btn);
		tishi_tv = (TextView) findViewById(R.id.tishi);
		zifeitishi_tv = (TextView) findViewById(R.id.zifeitishi);
		zifeitishineirong_tv = (TextView) findViewById(R.id.zifeitishineirong);
		
		
		goumai_img = (ImageView) findViewById(R.id.goumai);
		listView = (ListView) findViewById(R.id.list);
		
	}

	@Override
	public void bindData() {
		// The handler must exist before any listener below can post its messages to it.
		initHandler();
		// The three text views get the package introduction and pricing notes before the list is
		// filled.
		tishi_tv.setText("【包月介绍】新鲜的歌曲，新鲜的情感。网络酷乐10元包，每月为你搜罗最新的华语新声，给你不一样的新感觉。订购包月后，可免费下载包内歌曲。");
		
		zifeitishi_tv.setText("【资费介绍】业务资费优惠：");
		zifeitishineirong_tv.setText("1、包月用户免费下载包月所有歌曲");
		// Each row map uses the keys "music" and "name", which the adapter below binds to
		// R.id.music_tv and R.id.name_tv. Row i therefore shows music[i] and name[i].
		List<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		for(int i=0;i<music.length;i++) {
			HashMap<String ,String> hm = new HashMap<String ,String>();
			hm.put("music", music[i]);
			hm.put("name", name[i]);
			data.add(hm);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter
		(this, data, R.layout.item_music, new String[]{"music","name"}, 
				new int[]{R.id.music_tv, R.id.name_tv});
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// These icon listeners are only attached when the row itself is clicked. They take the
				// song from the row's place in the list when tapped, as a recycled row shows another song.
				ImageView quanqu_img = (ImageView)view.findViewById(R.id.quanqu_img);
				ImageView lingsheng_img = (ImageView)view.findViewById(R.id.lingsheng_img);
				quanqu_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// This position indexes music_no for the query, and it also indexes music
						// later for the download file name.
						final int position = listView.getPositionForView(v);
						showParameterDialog("下载全曲", music_no[position],
								new ParameterCallback() {
								
								@Override
							public void callback(final String musicId) {
									new Thread(){
										public void run() {
									// The monthly query blocks, so it runs on a worker thread. Its
									// result stays in this thread's own t.
									QueryResult t = CPManagerInterface.queryCPMonth(Baoyue6Activity.this,cpMonthCode);
									Log.i("sss", "查询结果==="+t);
									// 开发商获得CP包月查询结果  
							        if (t != null) {
							            String resCode = t.getResCode();
							            if (resCode.equals(ORDER_SUCCESS)) {
							                // A subscriber asks for the full-song URL under the
							                // monthly code. Non-subscribers take the branch below,
							                // which requests a URL without the monthly code.
							                CPManagerInterface.queryCPFullSongDownloadUrl(context,cpMonthCode, music_no[position], "1", new CMMusicCallback<OrderResult>() {
							                    @Override
							                    public void operationResult(final OrderResult downloadResult) {
							                        Log.i("sss", "全曲——已订购downloadResult===" + downloadResult);
							                        // The callback's thread is not guaranteed to be the
							                        // UI thread, so the dialog is shown through
							                        // runOnUiThread.
							                        runOnUiThread(new Runnable() {
							                            @Override
							                            public void run() {
							                                showDownloadAlertDialog(position,downloadResult, "全曲下载");
							                            }
							                        });
							                    }
							                });
							            } else if (resCode.equals(ORDER_FAIL)) {
							                CPManagerInterface.getCPFullSongTimeDownloadUrl(context,music_no[position], new CMMusicCallback<OrderResult>() {
							                    @Override
							                    public void operationResult(final OrderResult downloadResult) {
							                        Log.i("sss", "全曲——未订购downloadResult===" + downloadResult);
							                        runOnUiThread(new Runnable() {
							                            @Override
							                            public void run() {
							                                showDownloadAlertDialog(position,downloadResult, "全曲下载");
							                            }
							                        });
							                    }
							                });
							            }
							        }
										
									}}.start();
									
							}
						});
					}
				});
				lingsheng_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final int position = listView.getPositionForView(v);
						showParameterDialogs("试听/下载振铃", music_no[position],
								new ParameterCallbacks() {

									@Override
									public void callback(final String musicId,int flag) {
										Log.i("TAG", "musicId = " + musicId);
										// flag 0 comes from the 试听 button and streams a preview.
										// flag 1 comes from 确认 and runs the same query-then-URL
										// flow as the full-song icon, this time using the ringtone
										// URL calls.
										if (flag==0) {
											new Thread(new Runnable() {
												@Override
												public void run() {
									                final DownloadResult result = VibrateRingManagerInterface.getRingPrelisten(getApplicationContext(),musicId);
									                // RING_PRELISTEN expects a DownloadResult or null as obj. A
									                // null result shows 试听失败.
									                handler.obtainMessage(RING_PRELISTEN,result).sendToTarget();
												}
											}).start();
										}else if(flag==1) {
											new Thread(){
												public void run() {
													QueryResult t = CPManagerInterface.queryCPMonth(Baoyue6Activity.this,cpMonthCode);
													// 开发商获得CP包月查询结果  
													if (t != null) {
														String resCode = t.getResCode();
														if (resCode.equals(ORDER_SUCCESS)) {
															// This mirrors the full-song branch but requests the
															// ringtone URL, passing "0" where the full-song
															// request passes "1".
															CPManagerInterface.queryCPVibrateRingDownloadUrl(context,cpMonthCode,  music_no[position], "0", new CMMusicCallback<OrderResult>() {
																@Override
																public void operationResult(final OrderResult downloadResult) {
																	Log.i("sss", "振铃——已订购downloadResult===" + downloadResult);
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			showDownloadAlertDialog(position,downloadResult, "铃声");
																		}
																	});
																}
															});
														} else if (resCode.equals(ORDER_FAIL)) {
															CPManagerInterface.queryCPVibrateRingTimeDownloadUrl(context,  music_no[position], new CMMusicCallback<OrderResult>() {
																@Override
																public void operationResult(final OrderResult downloadResult) {
																	Log.i("sss", "振铃——未订购downloadResult===" + downloadResult);
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			showDownloadAlertDialog(position,downloadResult, "铃声");
																		}
																	});
																}
															});
														}
													}
												}
											}.start();
										}
									}
								});
					}
				});
			}
		});
		// 点击购买包月
		goumai_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// openCPMonth reports through its callback. The code "0" shows a success dialog,
				// "P2000" shows an already-subscribed toast, and a null result or any other code
				// shows 订购失败.
				CPManagerInterface.openCPMonth(context,
						cpMonthCode, "4321",
						new CMMusicCallback<OrderResult>() {
					@Override
					public void operationResult(final OrderResult result) {
						if (result != null
								&& result.getResCode().equals(SUCCESS)) {
							new AlertDialog.Builder(context)
									.setTitle("订购成功")
									.setMessage("您已成功订购八爪娱乐10元包月业务")
									.setPositiveButton("确认", null)
									.show();
						}else if (result != null
								&& result.getResCode().equals("P2000")) {
							Toast.makeText(context, "您已订购过该业务", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "订购失败", Toast.LENGTH_SHORT).show();
						}
						// result is logged even when it is null, since string concatenation prints
						// "null".
						Log.d("sss", "ret is================ "
								+ result);
					}
				});

			}
		});

	}

	/**
	 * 下载开发商下载用户已订购的资源
	 *
	 * @param position
	 * @param downloadResult
	 * @param title
	 */
	private void showDownloadAlertDialog(int position,final OrderResult downloadResult, String title) {
		// 获得下载地址
		if (downloadResult == null) {
			// A null result, meaning no URL was obtained, is reported as 取消下载 ("download
			// cancelled"). Any code other than ORDER_SUCCESS is reported the same way in the final
			// branch.
			Toast.makeText(this, "取消下载", Toast.LENGTH_SHORT).show();
		} else if (downloadResult.getResCode().equals(ORDER_SUCCESS)) {
			// Only an ORDER_SUCCESS result offers the download, so a non-subscriber URL must
			// itself come back with that code to reach this dialog.
			new AlertDialog.Builder(context).setTitle(title)
					.setMessage("您是否想要下载 " + music[position])
					.setPositiveButton("确认", null)
					.setNeutralButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 if(downloadResult.getDownUrl()!=null && downloadResult.getDownUrl().length()>0){								
								// The file is saved as the song title plus ".mp3", for example
								// "五羊.mp3". DOWNLOAD_START is sent before the blocking download, then
								// DOWNLOAD_SUCCESS or DOWNLOAD_FAIL depending on its result.
								new Thread() {
									public void run() {
										Message msg = Message.obtain();
										msg.what = DOWNLOAD_START;
										handler.sendMessage(msg);
										boolean downloaded = Download.download(downloadResult.getDownUrl(),music[position]+".mp3");											
										if(downloaded){
											Message msg1 = Message.obtain();
											msg1.what = DOWNLOAD_SUCCESS;
											handler.sendMessage(msg1);
										}else{
											Message msg2 = Message.obtain();
											msg2.what = DOWNLOAD_FAIL;
											handler.sendMessage(msg2);
										}
									};
								}.start();
							 }else{
								// A success code with a null or empty URL is reported as a failed
								// download, and no thread is started.
								Toast.makeText(Baoyue6Activity.this, "下载失败！", Toast.LENGTH_SHORT).show();
							 }
						}
					}).show();
		} else {
			Toast.makeText(this, "取消下载", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callback 接口
	 */
	interface ParameterCallback {
		/**
		 * Receives the catalogue number that showParameterDialog was given, but the full-song
		 * listener reads music_no by position instead.
		 */
		void callback(String musicId);
	}

	/**
	 * 提示框
	 * 
	 * @param title
	 *            弹框标题
	 * @param callback
	 *            回调函数
	 */
	void showParameterDialog(String title, String music_no,
			final ParameterCallback callback) {
		// The callback runs only when 确认 is pressed. 取消 and dismissing the dialog do nothing.
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage("是否要" + title + "？点击确定查看详细信息")
				.setNegativeButton("取消", null)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.callback(music_no);
						}
					}
				}).show();
	}
	
	/**
	 * This works like showParameterDialog but with a third button. 试听 passes flag 0, 确认 passes
	 * flag 1, and 取消 calls nothing.
	 */
	void showParameterDialogs(String title,String music_no,
			final ParameterCallbacks callback) {
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage("是否要" + title + "？点击确定查看详细信息")
				.setNegativeButton("取消", null)
				.setNeutralButton("试听", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.callback(music_no,0);
						}
					}
				})
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.callback(music_no,1);
						}
					}
				}).show();
	} 
	
	/**
	 * flag tells which button was pressed: 0 for 试听, 1 for 确认.
	 */
	interface ParameterCallbacks {
		void callback(String musicId,int flag);
	}

	/**
	 * Handles what codes 0 and 1 carry in obj. A null obj hides the progress dialog, shows a toast
	 * and returns early, skipping the dialog dismissal at the end.
	 */
	private class UIHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (msg.obj == null) {
					hideProgressBar();
					Toast.makeText(Baoyue6Activity.this, "结果 = null",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					new AlertDialog.Builder(Baoyue6Activity.this)
							.setTitle("结果")
							.setMessage(msg.obj.toString())
							.setPositiveButton("确认", null).show();
				}
				break;
			case 1:
				if (msg.obj == null) {
					hideProgressBar();
					Toast.makeText(Baoyue6Activity.this, "结果 = null",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Code 1 expects an OrderResult in obj, which goes to the overload that opens
					// the URL in another app.
					showDownloadAlertDialog((OrderResult) msg.obj, "结果");
				}
				break;
			}
			// Any message that is not handled by an early return ends here, hiding the progress
			// dialog and dismissing dialog if it is set.
			hideProgressBar();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private ProgressDialog dialog;

	boolean downloaded;

	private Handler handler;

	/**
	 * Posting to mUIHandler lets worker threads call this. The null check keeps at most one
	 * progress dialog open, so a second call while one is showing leaves the first message in
	 * place.
	 */
	void showProgressBar(final String msg) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress == null) {
					mProgress = new ProgressDialog(context);
					mProgress.setMessage(msg);
					mProgress.setIndeterminate(false);
					mProgress.setCancelable(false);
					mProgress.show();
				}
			}
		});
	}

	/**
	 * Clearing mProgress lets the next showProgressBar create a new dialog. Because both methods
	 * post to the same handler, a show followed by a hide runs in that order.
	 */
	void hideProgressBar() {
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

	@Override
	public void bindListener() {
		// The back button and the hardware back key both finish with the same slide-out animation.
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_static,R.anim.slide_bottom_out);
			}
		});

	}
	
	boolean cancel = true;
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed here, and the method returns false after finishing. Every other key
			// goes to the superclass.
			if(keyCode==KeyEvent.KEYCODE_BACK){
				finish();
				overridePendingTransition(R.anim.slide_static,R.anim.slide_bottom_out);
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return false;
		}

		// 通过Handle来处理更新UI操作
		private void initHandler() {
			// A Handler built with no arguments uses the looper of the creating thread, so Toasts
			// and playback here run on that thread. dispatchMessage is overridden, which bypasses
			// handleMessage and any Message callback.
			handler = new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case DOWNLOAD_START:
						Toast.makeText(getApplicationContext(),
								"开始下载", Toast.LENGTH_LONG).show();
						break;
					case DOWNLOAD_SUCCESS:
						Toast.makeText(getApplicationContext(),
								"下载成功,请在"+Download.downloadPath+"中查看！", Toast.LENGTH_LONG).show();
						break;
					case DOWNLOAD_FAIL:
						Toast.makeText(getApplicationContext(),
								"下载失败！", Toast.LENGTH_LONG).show();
						break;
					case CRBT_PRELISTEN:
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(), "试听失败!",
									Toast.LENGTH_LONG).show();
							return;
						} else {
							// CRBT_PRELISTEN expects a CrbtPrelistenRsp as obj. Sending a different type
							// here throws ClassCastException.
							CrbtPrelistenRsp c = (CrbtPrelistenRsp) msg.obj;

							Log.w("debug", msg.obj.toString());
							// The preview is played from the response's stream URL through
							// MediaPlayerUtil.
							MediaPlayerUtil.musicPlay(c.getStreamUrl());
							
						}
						break;
					case RING_PRELISTEN:
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(), "试听失败!",
									Toast.LENGTH_LONG).show();
							return;
						} else {
							DownloadResult c = (DownloadResult) msg.obj;
							// A ringtone preview plays from the result's download URL rather than
							// a separate stream URL.
							MediaPlayerUtil.musicPlay(c.getDownUrl());
							
						}
						break;
					case RING_DOWNLOAD:
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(), "下载失败！",
									Toast.LENGTH_LONG).show();
							return;
						} else {
							final DownloadResult result = (DownloadResult) msg.obj;
							// A result code that is non-null but not ORDER_SUCCESS shows the
							// not-subscribed toast. A null code matches neither check, so nothing
							// is shown.
							if(result.getResCode()!=null&&!ORDER_SUCCESS.equals(result.getResCode())){
								Toast.makeText(getApplicationContext(), "下载失败！您尚未订购该包月产品", Toast.LENGTH_LONG).show();
							}
							if (ORDER_SUCCESS.equals(result.getResCode())) {
								// The file name comes from the "musicName" entry in the message's
								// data Bundle. For musicName "五羊" the file is "五羊(振铃).mp3". A
								// message without that entry gives "null(振铃).mp3".
								final String url = result.getDownUrl();
								final String musicName = msg.getData()
										.getString("musicName");
								new Thread(new Runnable() {
									@Override
									public void run() {										
										// The result goes into the shared downloaded field, which
										// this worker thread writes and then reads.
										downloaded = Download.download(url, musicName+"(振铃)"+".mp3");
										System.out.println("Baoyue1_url:");
										// Here DOWNLOAD_START is sent only after the download returns, right
										// before DOWNLOAD_SUCCESS or DOWNLOAD_FAIL.
										handler.sendEmptyMessage(DOWNLOAD_START);
										if (downloaded) {
											// cancel starts as true and is set to false after the
											// first successful ringtone download in this path.
											// Nothing resets it to true.
											cancel = false;
											Message msg1 = Message.obtain();
											msg1.what = DOWNLOAD_SUCCESS;
											handler.sendMessage(msg1);
										} else {
											Message msg2 = Message.obtain();
											msg2.what = DOWNLOAD_FAIL;
											handler.sendMessage(msg2);
										}
										
									}
								}).start();	
							}
						}
						
						break;
					}
				}
			};
		}
}
