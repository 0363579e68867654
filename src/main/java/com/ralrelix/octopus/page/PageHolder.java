/*
 * Bound service that keeps a stack of Page objects and swaps their views inside a parent ViewGroup
 * handed over through PageBinder. Pages send it Broad messages, and the receiver dispatches on the
 * message type to start, pop, show, hide or fade pages. Starting a page instantiates its class,
 * sets its tag and context, places its view by zindex, then pushes it; popping destroys the top
 * and restores the page beneath. onBind must have run and setParent must have been called before
 * any start message arrives, since both paths use binder.parent.
 */
package com.ralrelix.octopus.page;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralrelix.octopus.MainActivity;
import com.ralrelix.octopus.OctopusApplication;
import com.ralrelix.octopus.listener.OnAnimationListener;
import com.ralrelix.pdm.Broad;

import java.util.LinkedList;
import java.util.List;

public class PageHolder extends Service {
	/**
	 * Message types read from Broad.getType in the receiver.
	 */
	public static final int PAGE_START = 0;
	public static final int PAGE_DESTORY = 1;
	public static final int PAGE_RESUME_PREVIOUS = 2;
	public static final int PAGE_RESUME_HIDE = 3;
	public static final int PAGE_FADE_OUT = 4;
	public static final int PAGE_START_AND_LIST_CLEAR = 5;
	public static final int SPECIAL_PAGE_START = 6;

	/**
	 * Position of a started page's view: FRONT replaces all views, BACK goes underneath, and
	 * SPECIAL is handled only by specialStartPage.
	 */
	public static final int FRONT = 0;
	public static final int BACK = 1;
	public static final int SPECIAL = 2;
	private PageBinder binder;
	/**
	 * Stack with the top at the end, created on the first push.
	 */
	private List<Page> list;

	public class PageBinder extends Binder{
		private ViewGroup parent;
		
		public void setParent(ViewGroup parent) {
			this.parent=parent;
		}
		public ViewGroup getParent() {
			return parent;
		}
		public void push(Page p){
			if(list==null){
				list=new LinkedList<Page>();
				p.isTop=true;
			}
			if(list.size()>0){
				// The previous top is marked as no longer in use.
				list.get(list.size()-1).use=false;
			}
			// An existing page with the same tag is dropped so the new one lands on top; breaking
			// right after remove avoids a ConcurrentModificationException.
			for (Page page : list) {
				if (page.getTagname().equals(p.getTagname())) {
					list.remove(page);
					break;
				}
			}
			list.add(p);
			// The bottom entry always ends with isTop set.
			list.get(0).isTop=true;
		}
		
		public boolean pull(){
			boolean result=false;
			// The bottom page is never popped; pull returns false while it is alone.
			if (list.size() > 1) {
				Page now = list.get(list.size() - 1);
				now.onDestory();
				getParent().removeView(now.baseview());
				list.remove(list.size() - 1);
				result=true;
			}
			return result;
			
		}
		
		public Page getNowPage(){
			return list.get(list.size()-1);
		}
		
		public boolean canPull(){
			return list.size()>1;
		}
		
		
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Broad broad = (Broad) intent.getSerializableExtra("data");
			switch (broad.getType()) {
			case PAGE_START:
				// The first CollectPage in the stack is dropped before each normal or special
				// start.
				clearCollect();
				startPage(getActivityContext(), broad);
				break;
			case PAGE_DESTORY:
				destoryPage();
				break;
			case PAGE_RESUME_PREVIOUS:
				resumePagePrevious();
				break;
			case PAGE_RESUME_HIDE:
				resumePageHide();
				break;
			case PAGE_FADE_OUT:
				fadeOutPage(getActivityContext(), broad);
				break;
			case PAGE_START_AND_LIST_CLEAR:
				// Entries are dropped without onDestory or view removal; before any push there are none.
				if (list != null)
					list.clear();
				startPage(getActivityContext(), broad);
				break;
			case SPECIAL_PAGE_START:
				clearCollect();
				specialStartPage(getActivityContext(), broad);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Receives only broadcasts whose action equals this class's full name.
		IntentFilter filter = new IntentFilter(getClass().getName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED keeps other apps
			// from delivering to it.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private Context getActivityContext() {
		return ((OctopusApplication) getApplication()).getActivityContext();
	}

	private void startPage(Context context, Broad broad) {
		Class<?> pageclazz = broad.getClazz("page");
		int zindex = broad.getInt("zindex");
		try {
			// The page class needs a public no-argument constructor; any failure is printed and
			// nothing is pushed.
			Object object = pageclazz.newInstance();
			if (object instanceof Page) {
				Page p = (Page) object;
				p.setTagname(broad.getString("name"));
				// The tag is set first so the bind hooks run from onCreate can read it.
				p.setContext(context);
				if (zindex == FRONT) {
					binder.parent.removeAllViews();
					binder.parent.addView(p.baseview());
				}
				// Any other zindex, including SPECIAL here, pushes the page without adding its
				// view.
				if (zindex == BACK) {
					binder.parent.addView(p.baseview(), 0);
				}
				p.use = true;
				p.isTop = false;
				binder.push(p);
				p.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void specialStartPage(Context context,Broad broad){
		Class<?> pageclazz = broad.getClazz("page");
		int zindex = broad.getInt("zindex");
		try {
			Object object = pageclazz.newInstance();
			if (object instanceof Page) {
				Page p = (Page) object;
				p.setTagname(broad.getString("name"));
				p.SpecialSetContext(context,true);
				if (zindex == FRONT) {
					binder.parent.removeAllViews();
					binder.parent.addView(p.baseview());
				}
				if(zindex==SPECIAL){
					binder.parent.removeAllViews();
					binder.parent.addView(p.baseview(), 0);
				}
				if (zindex == BACK) {
					binder.parent.addView(p.baseview(), 0);
				}
				p.use = true;
				p.isTop = false;
				binder.push(p);
				p.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void destoryPage() {
		if (binder.pull()) {
			Page p= list.get(list.size() - 1);
			p.onStart();
			// push cleared use on the page that was covered, so its view is added back: after A
			// and then B start with FRONT, popping B re-adds A.
			if (!p.use) {
				binder.parent.addView(p.baseview());
			}
		}
	}

	private void resumePagePrevious() {
		// Needs at least two pages; the one below the top is shown underneath it at index 0.
		if (list.size() - 2 >= 0) {
			Page p = list.get(list.size() - 2);
			p.use = true;
			binder.parent.addView(p.baseview(), 0);
			p.onResume();
		}
	}

	private void resumePageHide() {
		if (list.size() - 2 >= 0) {
			Page p = list.get(list.size() - 2);
			p.use = false;
			binder.parent.removeView(p.baseview());
		}
	}

	/**
	 * 退出当前页面,仅仅是View的消失
	 * 
	 * @param context
	 * @param broad
	 */
	private void fadeOutPage(Context context, final Broad broad) {
		// Fades the top view over 800 ms and then sends MainActivity message type 1 with the name
		// from the message; the page stays on the stack.
		Page p= list.get(list.size() - 1);
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setAnimationListener(new OnAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Broad.send(PageHolder.this, MainActivity.class, 1, new String[] { "name" },
						new Object[] { broad.getString("name") });
			}
		});
		animation.setDuration(800);
		p.baseview().startAnimation(animation);
	}
	
	private void clearCollect(){
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Page p=list.get(i);
				// Only the first CollectPage is removed, without onDestory or view removal; the
				// break stops the loop before indexes shift.
				if(p instanceof CollectPage){
					list.remove(i);
					break;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind makes a new binder with no parent set.
		binder=new PageBinder();
		return binder;
	}
}
