/*
 * Lists the signed-in account's comments page by page in the custom ListView. current is the page
 * to ask for next: reload sets it back to 1, and each page answer advances it, with page 1 first
 * clearing the rows. Scrolling to the bottom loads the next page, and pulling down reloads. The
 * Weibo button runs authorization, whose listener calls operate to reload. A received delete
 * message sends deleteCom and reloads on success.
 */
package com.ralrelix.octopus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrelix.octopus.item.ItemMyComment;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus.listener.SinaAuthDialogListener;
import com.ralrelix.octopus.listener.SinaOperate;
import com.ralrelix.octopus.widget.ListView;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.util.Util;
import com.weibo.sdk.android.Weibo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account's comments, with a Weibo sign-in button. A row's long press sends Broad
 * type 0 with the comment in "obj"; that comment is deleted and the list reloaded.
 */
public class PersonActivity extends BaseActivity {
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	/**
	 * The next page number to request; it starts at 1 and is advanced in onPage.
	 */
	private int current = 1;
	private int pagesize = 10;
	private ListView listview;
	private Button weiboButton;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_person);
		// Registered after super.onCreate, so the first load is already under way when this
		// happens.
		registerBroad(receiver);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void bindView() {
		listview = (ListView) bindViewById(R.id.person_listview);
		weiboButton = (Button) bindViewById(R.id.person_weibo_button);
		progressBar = (ProgressBar) bindViewById(R.id.person_progress);
		// Horizontal drags are not handed on, so this list never starts a slide.
		listview.setMoveX(false);
	}

	@Override
	public void bindData() {
		load();
	}

	@Override
	public void bindListener() {
		listview.setOnLoadDataListener(new ListView.OnLoadDataListener() {
			@Override
			public void onLoadData() {
				load();
			}
		});
		listview.setOnRefreshListener(new ListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		weiboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SinaAuthDialogListener listener = new SinaAuthDialogListener(PersonActivity.this,
						application.getServerId().equals(""), progressBar, application, operate);
				Weibo.getInstance(APP_KEY, REDIRECT_URL).authorize(PersonActivity.this, listener);
			}
		});
	}

	private SinaOperate operate = new SinaOperate() {
		@Override
		public void operate() {
			reload();
		}
	};

	private void reload() {
		// Page 1 makes onPage clear the old rows before the new ones are added.
		current = 1;
		load();
	}

	/** The binder comes with the service connection, so the request waits for it. */
	private void load() {
		startThread(new Runnable() {
			@Override
			public void run() {
				// Polls every 200 ms until the service binder exists, because the first load can
				// begin before the connection arrives.
				while (getWebBinder() == null) {
					Util.sleep(200);
				}
				// Already on a background thread, so the request's Runnable is run here rather
				// than on another new thread.
				getWebBinder().getMyCom(application.getServerId(), current, pagesize, listscript).run();
			}
		});
	}

	private PageScript listscript = new PageScript() {
		@Override
		public boolean onResult(String result, String message, JSONObject obj) {
			JSONArray array = Util.getJsonArray(obj, "data");
			// An empty or missing page means the end, so ListView stops asking for more.
			if (array == null || array.length() == 0) {
				listview.noMoreData();
			}
			// Both flags are cleared on every answer, failure included, so the next scroll or pull
			// can ask again.
			listview.stopLoadData();
			listview.stopRefreshData();
			if (result.equals("-1")) {
				Toast.makeText(PersonActivity.this, R.string.network_error, 2000).show();
			}
			return result.equals("0");
		}

		@Override
		public void onPage(int current, int pagesize, int count, int pageNum) {
			// Example: a reload sets current to 1, this answer clears the rows and makes current
			// 2, and the next scroll asks for page 2.
			if (PersonActivity.this.current == 1) {
				listview.removeAllViews();
			}
			PersonActivity.this.current++;
		}

		@Override
		public void onItem(int position, int length, JSONObject obj) {
			listview.addView(new ItemMyComment(PersonActivity.this, obj).getBase());
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Broad broad = (Broad) intent.getSerializableExtra("data");
			// Only type 0 is handled; its "obj" holds the comment JSON that a row sends on long
			// press.
			if (broad.getType() == 0) {
				JSONObject c = Util.newJsonObject(broad.getString("obj"));
				startThread(getWebBinder().deleteCom(application.getServerId(),
						Util.getString(c, "comment_id"), Util.getString(c, "decomment_id"),
						Util.getString(c, "byuid"), Util.getString(c, "channel_brief_info_date"),
						Util.getString(c, "channel_brief_info_id"), new Script() {
							@Override
							public boolean onResult(String result, String message, JSONObject obj) {
								if (result.equals("0")) {
									// A successful delete reloads from page 1, so the list matches
									// the service again.
									reload();
								} else if (result.equals("-1")) {
									Toast.makeText(PersonActivity.this, R.string.network_error, 2000).show();
								} else {
									Toast.makeText(PersonActivity.this, message, 2000).show();
								}
								return false;
							}
						}));
			}
		}
	};
}
