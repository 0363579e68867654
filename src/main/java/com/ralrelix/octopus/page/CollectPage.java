/*
 * Shows the user's collected items as a paged list inside a SlideWidget. bindData and the list's
 * load-more and refresh hooks all call getCollectList with the shared current and pagesize, and
 * every reply goes through listscript. In listscript, onPage clears the rows when a first page
 * arrives and advances current. onItem adds a row and keeps its JSON in data, so list positions
 * index data directly. A long press sends collect with type 2 and reloads from page 1.
 */
package com.ralrelix.octopus.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralrelix.octopus.ContentActivity;
import com.ralrelix.octopus.MainActivity;
import com.ralrelix.octopus.item.ItemList;
import com.ralrelix.octopus.listener.OnItemClickListener;
import com.ralrelix.octopus.listener.OnItemLongClickListener;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus.widget.ListView;
import com.ralrelix.octopus.widget.SlideWidget;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectPage extends Page {	
	
	/**
	 * Next page number to request. Only onPage advances it, and refresh and a successful
	 * long-press reset it to 1.
	 */
	private int current=1;
	private int pagesize=10;
	private ListView listview;
	private SlideWidget slide;
	private View slidecover;
	/**
	 * Holds one JSON object per row, in row order, so click handlers can map a position back to
	 * its item.
	 */
	private List<JSONObject> data=new LinkedList<JSONObject>();

	@Override
	protected void onCreate() {
		setContentView(R.layout.page_list);
		super.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isTop)
		 listview.setMoveX(false);
	}

	@Override
	public void bindData() {
		Broad.send(context, MainActivity.class,3);
		startThread(getWebBinder().getCollectList(application.getServerId(), current, pagesize, listscript));
	}

	
	private PageScript listscript = new PageScript() {
		
		@Override
		public boolean onResult(String result, String message, JSONObject obj) {
			// A missing or empty array stops further paging. empty becomes "1" only when nothing
			// at all has been loaded.
			JSONArray array = Util.getJsonArray(obj, "data");
			String empty="0";
			if (array == null || array.length() == 0) {
				listview.noMoreData();
				if(data.size()==0)
				{
					empty="1";
				}
			}
			Broad.send(context, MainActivity.class,4,"result",empty);
			// Only a "0" result stops the list's loading and refreshing indicators. Other results
			// leave them as they are.
			if(result.equals("0"))
			{
				listview.stopLoadData();
				listview.stopRefreshData();
				return true;
			}else
			{
				
				return false;
			}
		}
		
		@Override
		public void onPage(int current, int pagesize, int count, int pageNum) {
			// The outer field is tested, not the parameter. For example, refresh sets current to
			// 1, so this call clears the rows and makes it 2. Load-more then asks for page 2, the
			// field is 2, nothing is cleared, and it becomes 3.
			if (CollectPage.this.current == 1) {
				listview.removeAllViews();
				data.clear();
			}
			CollectPage.this.current++;
		}
		
		@Override
		public void onItem(int position, int length, JSONObject obj) {
			// Rows are added in reply order, so data.get(position) matches the row at that
			// position.
			ItemList item = new ItemList(context,obj);
			listview.addView(item.getBase());
			data.add(obj);
		}
	};
	
	@Override
	public void bindListener() {
		listview.setOnLoadDataListener(new ListView.OnLoadDataListener() {
			@Override
			public void onLoadData() {
				startThread(getWebBinder().getCollectList(application.getServerId(), current, pagesize, listscript));
			}
		});
		listview.setOnRefreshListener(new ListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				current=1;
				startThread(getWebBinder().getCollectList(application.getServerId(), current, pagesize, listscript));
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				// Positions past the end of data are ignored.
				if(position<data.size())	
				{
					Intent intent=new Intent(context,ContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The item's JSON text is passed to ContentActivity under the extra "data".
					intent.putExtra("data", data.get(position).toString());
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
				}
			}
		});
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public void onItemLongClick(int position, View view) {
				// A long press sends collect with 2, using the channel_info_id of the item's first
				// tag. On success the list restarts from page 1. Like a click, it ignores positions
				// with no backing item.
				if(position>=data.size())
					return;
				startThread(getWebBinder().collect(application.getServerId(),
						Util.getString(Util.getJsonObject(Util.getJsonArray(data.get(position), "tags"), 0), "channel_info_id"),
						Util.getString(data.get(position), "channel_brief_info_id"),
						2, new Script() {
							
							@Override
							public boolean onResult(String result, String message, JSONObject obj) {
								Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
								if(result.equals("0"))
								{
									// Resetting current makes the next onPage clear data as well.
									// The rows themselves are removed at once, before the reload
									// starts.
									current=1;
									listview.removeAllViews();
									Broad.send(context,MainActivity.class,3);
									startThread(getWebBinder().getCollectList(application.getServerId(), current, pagesize, listscript));
								}
								return false;
							}
						}));
			}
		});
	}

	@Override
	public void bindView() {
		slide=(SlideWidget)bindViewById(R.id.page_slide);
		slidecover=slide.findViewById(R.id.cover);
		listview=(ListView)bindViewById(R.id.page_listview);
		// Both the cover and the list are tagged with width(320), and the list gets the slide as
		// its parent.
		slidecover.setTag(width(320));
		listview.setTag(width(320));
		listview.setParent(slide);
	}
}
