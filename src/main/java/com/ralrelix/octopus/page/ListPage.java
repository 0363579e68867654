/*
 * Displays a tag's content list as paged rows inside a SlideWidget, with a separate request path
 * for special-topic pages. Every request sends the tag name plus a trailing comma, the page
 * counter and last_channel_brief_info_date, and hands the reply to listscript. listscript saves
 * the date of the last item in each non-empty batch, may rename the tag from the reply, and keeps
 * data in step with the rows through onPage and onItem. Clicks open a nested special ListPage, an
 * external link, or ContentActivity. Slide gestures become broadcasts to PageHolder and
 * MainActivity.
 */
package com.ralrelix.octopus.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ralrelix.octopus.ContentActivity;
import com.ralrelix.octopus.MainActivity;
import com.ralrelix.octopus.item.ItemList;
import com.ralrelix.octopus.listener.OnItemClickListener;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.widget.ListView;
import com.ralrelix.octopus.widget.SlideWidget;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.PDM;
import com.ralrelix.pdm.util.Print;
import com.ralrelix.pdm.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPage extends Page {
	

	/**
	 * Next page number to request. onPage advances it after each reply, and refresh resets it to
	 * 1.
	 */
	private int current = 1;
	private int pagesize = 10;
	private SlideWidget slide;
	private View slidecover;
	private ListView listview;
	private List<JSONObject> data = new LinkedList<JSONObject>();
	/**
	 * Date of the last item in the most recent non-empty batch. It stays null until the first
	 * batch arrives and is sent along with every normal request.
	 */
	private String last_channel_brief_info_date;
	
	@Override
	public void bindData() {
		Broad.send(context, MainActivity.class,3);
		// The tag name is always sent with a trailing comma appended.
		String name=getTagname()+",";
		startThread(getWebBinder().getContentList(application.getServerId(), name, current, pagesize, listscript,last_channel_brief_info_date,res));
	}
	
	@Override
	protected void SpecialBindData() {
		Broad.send(context, MainActivity.class,3);
		String name=getTagname()+",";
		startThread(getWebBinder().getSpecialContentList(application.getServerId(), name, current, pagesize, listscript,last_channel_brief_info_date,res));
		
	}
	@Override
	public void bindListener() {
		slide.setOnSlideListener(new SlideWidget.OnSlideListener() {	
			@Override
			public void onScroll(int position,int action,int distance) {
				switch (action) {
				
				case 0:
					// Alpha falls from 200 as the slide distance grows. If width(300) is 300 and
					// the distance is 150, then 150*255/300 = 127 by integer division, giving 73.
					// From a distance of 237 the value goes below 0 and is clamped to 0.
					int al=200-Math.abs(distance)*255/width(300);
					slidecover.setBackgroundColor(Color.argb(al<0?0:al, 0, 0, 0));
					break;
				// Action 1 at position 0 sends PAGE_RESUME_HIDE. At position 2 it sends
				// PAGE_DESTORY and code 9 to MainActivity. Other positions do nothing.
				case 1:
					if(position == 0){
						Broad.send(context, PageHolder.class, PageHolder.PAGE_RESUME_HIDE);
					}
					if(position == 2 ){
						Broad.send(context, PageHolder.class, PageHolder.PAGE_DESTORY);
						Broad.send(context, MainActivity.class,9);
					}
					break;
				// Action 2 at position 0 sends PAGE_RESUME_PREVIOUS, and at position 2 it sends
				// code 0 to MainActivity.
				case 2:
					if(position == 0){
						Broad.send(context, PageHolder.class, PageHolder.PAGE_RESUME_PREVIOUS);
					}
					if(position == 2 ){
						Broad.send(context, MainActivity.class,0);
					}
					break;
				default:
					break;
				}
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				Print.out("po~~~"+position+","+data.size()+String.valueOf(data));
				if(position<data.size())	
				{
					
					// An entry flagged "special" opens a new ListPage in SPECIAL mode, named by
					// the channel_info_label of its first tag. An entry with "isSpecial" true and
					// "special" false does nothing on click.
					if(Util.getBoolean(data.get(position), "special")){
						MainActivity.GGFLAG=0;
						Log.i("ListPage",Util.getBoolean(data.get(position), "special")+"");
						String tagName=Util.getString(Util.getJsonObject(Util.getJsonArray(data.get(position), "tags"), 0), "channel_info_label");
						Log.i("ListPage",tagName);
						specialStart(context, ListPage.class,
								PageHolder.SPECIAL,new String[]{"name"},new Object[]{tagName});
					}else if(!Util.getBoolean(data.get(position), "isSpecial"))
					{
						// Type 10 items open their source_url through an ACTION_VIEW intent
						// instead of ContentActivity.
						if(Util.getInt(data.get(position), "channel_brief_info_type")==10){
							String web_url = Util.getString(data.get(position), "source_url");	
							Uri uri 	= Uri.parse(web_url);
							Intent it 	= new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(it);
						}else {
							Log.i("haha", Util.getString(data.get(position), "channel_brief_info_type"));
							Log.i("haha", Util.getString(data.get(position), "source_url"));
							// Before ContentActivity opens, an analytics event records the device
							// id, user name, item title and item id.
							HashMap<String ,String> map =new HashMap<String ,String>();
							map.put("device_id", PDM.DEVICE_ID);
							map.put("name", application.getName());
							map.put("channel_brief_info_title", Util.getString(data.get(position), "channel_brief_info_title"));
							map.put("channel_brief_info_id", Util.getString(data.get(position), "channel_brief_info_id"));
							MobclickAgent.onEvent(context, "click_news_content_event_id", map);
							Intent intent=new Intent(context,ContentActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", data.get(position).toString());
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
						}
						
					}
				}
			}
		});
		listview.setOnRefreshListener(new ListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Log.i("ListPage","setOnRefreshListener");
				// A page started as a special topic (Page.isSpecial) refreshes through the special
				// endpoint with an empty date. A normal refresh keeps last_channel_brief_info_date.
				if(isSpecial){
					current = 1;
					startThread(getWebBinder().getSpecialContentList(application.getServerId(),getTagname()+",", 
							current, pagesize, listscript,"",res));
				}else {
					current = 1;
					startThread(getWebBinder().getContentList(application.getServerId(),getTagname()+",", 
							current, pagesize, listscript,last_channel_brief_info_date,res));
				}
			}
		});
		listview.setOnLoadDataListener(new ListView.OnLoadDataListener() {
			@Override
			public void onLoadData() {
				// Load-more always uses getContentList with the saved date, whichever mode the
				// page was started in.
				Log.i("ListPage","setOnLoadDataListener");
				String name=getTagname()+",";
				startThread(getWebBinder().getContentList(application.getServerId(), name, current, pagesize, listscript,last_channel_brief_info_date,res));
			}
		});
	}
	
	
	
	@Override
	public void bindView() {
		slide = (SlideWidget)bindViewById(R.id.page_slide);
		slidecover = slide.findViewById(R.id.cover);
		listview = (ListView)bindViewById(R.id.page_listview);
		slidecover.setTag(width(320));
		listview.setTag(width(320));
		listview.setParent(slide);
	}
	
	@Override
	protected void onCreate() {
		setContentView(R.layout.page_list);
		super.onCreate();
	}
	
	@Override
	protected void onResume() {
		Log.i("ListPage","onResume"+"执行了");
		super.onResume();
		if(isTop)
		 listview.setMoveX(false);
	}
	
	private PageScript listscript = new PageScript() {

		@Override
		public boolean onResult(String result, String message, JSONObject obj) {
			// The "special" array is only logged. The rows come from data.channel_brief_infos.
			JSONArray specialArr= Util.getJsonArray(obj, "special");
			if (specialArr!=null) {
				Log.i("ListPage","onResult special is"+specialArr.toString());
				
			}
			JSONArray array=Util.getJsonArray(Util.getJsonObject(obj, "data"), "channel_brief_infos");
			String empty="0";
			
			if (array == null || array.length() == 0) {
				listview.noMoreData();
				if(data.size()==0){
					empty="1";
				}
			}else {
				JSONObject object;
				try {
					// The last element's date becomes the cursor for the next request. If it
					// cannot be read, the previous date is kept.
					object = (JSONObject) array.get(array.length()-1);
					last_channel_brief_info_date=object.getString("channel_brief_info_date");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
			Broad.send(context, MainActivity.class,4,"result",empty);
			if(result.equals("0"))
			{	
				// On success, a non-empty data.tag replaces the tag name, with the my_subscribe
				// label shown as app_name. The name is then broadcast with code 5. On failure the
				// current name is broadcast unchanged.
				String name= Util.getString(Util.getJsonObject(obj, "data"), "tag");
				if(!name.equals(""))
				{
					if(name.equals(res.getString(R.string.my_subscribe)))
						name = res.getString(R.string.app_name);
					setTagname(name);
					Broad.send(context, MainActivity.class,5,"tagname",name);
				}
				listview.stopLoadData();
				listview.stopRefreshData();
				return true;
			}else
			{
				Broad.send(context, MainActivity.class,5,"tagname",getTagname());
				return false; 
			}
		}
		
		@Override
		public void onPage(int current, int pagesize, int count, int pageNum) {
			// This uses the same paging rule as the collect list: a reply while current is 1
			// clears both the rows and data, and every reply advances current by one.
			if (ListPage.this.current == 1) {
				listview.removeAllViews();
				data.clear();
			}
			ListPage.this.current++;
		}
		
		@Override
		public void onItem(int position, int length, JSONObject obj) {
			// Each row added here gets its JSON appended to data in the same order, which keeps
			// click positions aligned with data.
			ItemList item = new ItemList(context,obj);
			if(item!=null&&!item.equals(""))
			{
				listview.addView(item.getBase());
				data.add(obj);	
			}
		}
	};


}
