/*
 * The main screen hosts the pages that PageHolder keeps, and registers itself as the activity that
 * pages are built in. bindData registers the Broad receiver and then binds PageHolder. On
 * connection, the page container goes to the service and the first ListPage starts. Broad messages
 * from the pages set the title, the loading view and the empty text, and a new sign-in restarts
 * the first page. The menu is rebuilt on each open from the stored tags plus fixed entries.
 */
package com.ralrelix.octopus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrelix.octopus.page.CollectPage;
import com.ralrelix.octopus.page.ListPage;
import com.ralrelix.octopus.page.Page;
import com.ralrelix.octopus.page.PageHolder;
import com.ralrelix.octopus.util.zhongyin.TuijianMusicActivity;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.PDM;

/**
 * Hosts the pages kept by PageHolder, shows the title and loading state they send, and offers a
 * menu of my tags, collections, comments and recommended music.
 */
public class MainActivity extends BaseActivity {
	public static int GGFLAG;
	private ViewGroup pages;
	private TextView titleText;
	private View loading;
	private View emptyText;
	private View menuButton;
	private View menuPanel;
	private LinearLayout menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_main);
	}

	@Override
	public void bindView() {
		pages = (ViewGroup) bindViewById(R.id.main_pages);
		titleText = (TextView) bindViewById(R.id.main_title);
		loading = bindViewById(R.id.main_loading);
		emptyText = bindViewById(R.id.main_empty);
		menuButton = bindViewById(R.id.main_menu_btn);
		menuPanel = bindViewById(R.id.main_menu_panel);
		menu = (LinearLayout) bindViewById(R.id.main_menu);
	}

	@Override
	public void bindData() {
		PDM.start(this);
		// Pages are built in the activity that is stored here, so this must happen before
		// PageHolder starts the first page.
		application.setActivityContext(this);
		// Registered before binding, so messages sent once the first page starts are not missed.
		registerBroad(receiver);
		// onServiceConnected, not this call, starts the first page, because the binder is needed
		// to hand over the container.
		bindService(new Intent(this, PageHolder.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	public void bindListener() {
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button both opens and closes the panel; the menu content is built only
				// when the panel opens.
				if (menuPanel.getVisibility() == View.VISIBLE) {
					menuPanel.setVisibility(View.GONE);
				} else {
					fillMenu();
					menuPanel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** The tags are read again each time the menu opens. */
	private void fillMenu() {
		menu.removeAllViews();
		// Each tag opens a ListPage titled with that tag, and the fixed entries follow in this
		// order: collect, comment, music.
		for (final String tag : application.getSqlite().getTags()) {
			addMenuItem(tag, new Runnable() {
				public void run() {
					// tag is final per loop pass, so each entry opens its own tag.
					startPage(ListPage.class, tag);
				}
			});
		}
		addMenuItem(getString(R.string.main_collect), new Runnable() {
			public void run() {
				startPage(CollectPage.class, getString(R.string.main_collect));
			}
		});
		addMenuItem(getString(R.string.main_comment), new Runnable() {
			public void run() {
				startActivity(new Intent(MainActivity.this, PersonActivity.class));
			}
		});
		addMenuItem(getString(R.string.main_music), new Runnable() {
			public void run() {
				startActivity(new Intent(MainActivity.this, TuijianMusicActivity.class));
			}
		});
	}

	private void addMenuItem(String text, final Runnable action) {
		TextView item = new TextView(this);
		item.setText(text);
		item.setTextColor(Color.WHITE);
		// The padding values are raw pixels, not scaled by density.
		item.setPadding(30, 24, 30, 24);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel closes before the action runs, so a page started from the menu is not
				// covered.
				menuPanel.setVisibility(View.GONE);
				action.run();
			}
		});
		menu.addView(item);
	}

	private void startPage(Class<? extends Page> page, String name) {
		titleText.setText(name);
		// The title is set here first, and the page starts at the FRONT position with its name as
		// the "name" parameter.
		Page.start(this, page, PageHolder.FRONT, new String[] { "name" }, new Object[] { name });
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((PageHolder.PageBinder) service).setParent(pages);
			startPage(ListPage.class, getString(R.string.app_name));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Broad broad = (Broad) intent.getSerializableExtra("data");
			// Type 2 sets the title from "name", type 5 from "tagname", type 3 shows loading, and
			// type 4 hides loading; other types are ignored.
			switch (broad.getType()) {
			case 2:
				titleText.setText(broad.getString("name"));
				break;
			case 5:
				titleText.setText(broad.getString("tagname"));
				break;
			case 3:
				loading.setVisibility(View.VISIBLE);
				break;
			case 4:
				loading.setVisibility(View.INVISIBLE);
				// The empty text shows only when "result" is "1"; any other value, null included,
				// hides it.
				emptyText.setVisibility("1".equals(broad.getString("result")) ? View.VISIBLE : View.GONE);
				break;
			case 7:
				// A new sign-in: the first page starts again for that account.
				Broad.send(MainActivity.this, PageHolder.class, PageHolder.PAGE_START_AND_LIST_CLEAR,
						new String[] { "name", "page", "zindex" },
						new Object[] { getString(R.string.app_name), ListPage.class, PageHolder.FRONT });
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes the registration and the binding made in bindData.
		unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}
}
