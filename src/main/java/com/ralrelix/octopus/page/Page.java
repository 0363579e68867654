/*
 * Abstract base for a page whose view is inflated from a layout and placed by PageHolder into a
 * shared container. Setting a context runs onCreate, which binds views, then data (SpecialBindData
 * when isSpecial is set), then listeners. The static start methods only pack the page class, a
 * stacking position and caller arguments into a Broad message to PageHolder, which creates the
 * page. The bindView helpers rescale fixed view sizes against a 320x480 reference.
 */
package com.ralrelix.octopus.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrelix.octopus.MainActivity;
import com.ralrelix.octopus.OctopusApplication;
import com.ralrelix.octopus.service.WebBinder;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.IBind;
import com.ralrelix.pdm.PDM;

/**台上部分UI充分绑定数据逻辑页面
 * @use 页面静态方法start(Context c,Class<? extends Page> clazz, int zindex, String[] keys, Object[] values) 可以启动页面
 * 这个方法启动的时候 调用了PageHolder这个Service  所以需要在AndroidMainfests里面添加此Service
 * 此方法内部使用到了Broad消息传递
 */ 
public abstract class Page  implements IBind{
	/**
	 * PageHolder.push treats pages with equal tags as the same page and keeps only the newer one.
	 */
	private String tagname;
	protected Context context;
	/**
	 * True while PageHolder shows the page; push clears it when a newer page is pushed over it.
	 */
	protected boolean use;
	protected OctopusApplication application;
	protected boolean isTop;
	protected boolean isSpecial;
	private View base;
	protected Resources res;
	public Page(){}
	public Page(Context c){
		context=c;
		onCreate();
	}
	
	protected void setContext(Context context){
		this.context=context;
		onCreate();
	}
	
	/**
	 * isSpecial is set before onCreate so that onCreate calls SpecialBindData instead of bindData.
	 */
	protected void SpecialSetContext(Context context,boolean special){
		this.context=context;
		isSpecial=special;
		onCreate();
	}
	
	protected void setContentView(int id){
		// Must run before any bindView helper, since they all search in base; PageHolder attaches
		// this parentless view later.
		base=LayoutInflater.from(context).inflate(id, null);
	}
	
	 protected void setTagname(String tagname) {
		this.tagname = tagname;
	}
	 
	 protected String getTagname() {
		return tagname;
	}
	/**
	 * 表演前期工作
	 */
	protected void onCreate(){
		// Needs an Activity context or this cast throws.
		application=(OctopusApplication)((Activity)context).getApplication();
		res=context.getResources();
		bindView();
		if(isSpecial){
			SpecialBindData();
		}else{
			bindData();
		}
		bindListener();
	}
	
	protected void SpecialBindData(){
		
	};
	
	/**
	 * 表演后期工作
	 */
	protected void onResume(){}
	/**在专属栈的顶上
	 * 
	 */
	protected void onStart(){
		// Runs when this page becomes the top again after the page above it is popped; notifies
		// MainActivity with message type 2.
		Broad.send(context, MainActivity.class, 2, "name",getTagname());
	}
	
	protected void onDestory(){}
	/**根据320宽分辨率的适应获取适应值
	 * @param w
	 * @return
	 */
	public int width(int w){
		// Multiplies before dividing to keep integer precision: on a 720-pixel-wide screen,
		// width(160) = 720*160/320 = 360.
		return PDM.SCREEN_WIDTH*w/320;
	}
	/**根据480高分辨率的适应获取适应值
	 * @param h
	 * @return
	 */
	public int height(int h){
		return PDM.SCREEN_HEIGHT*h/480;
	}
	
	public View bindViewByParent(int id,View parent){
		View view=parent.findViewById(id);
		// A 720-pixel screen at density 2 gives 720/640 = 1.125, so a 100-pixel width becomes 112.
		float scale=PDM.SCREEN_WIDTH/(320.0F*PDM.DENSITY);
		// Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT stay as they are; the
		// params are changed in place, so a second call on the same view scales it again.
		if(view.getLayoutParams().width>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.width=(int)(layoutParams.width*scale);
		}
		if(view.getLayoutParams().height>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.height=(int)(layoutParams.height*scale);
		}
		return view;
	}
	
	public View bindViewById(int id){
		return base.findViewById(id);
	}
	
	public View bindViewByHorizontalAdapteId(int id){
		View view=bindViewById(id);
		float scale=PDM.SCREEN_WIDTH/(320.0F*PDM.DENSITY);
		if(view.getLayoutParams().width>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.width=(int)(layoutParams.width*scale);
		}
		if(view.getLayoutParams().height>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.height=(int)(layoutParams.height*scale);
		}
		return view;
	}
	
	public View bindViewByVerticalAdapteId(int id){
		View view=bindViewById(id);
		// Uses a 480-dp-high reference instead, applied to both width and height.
		float scale=PDM.SCREEN_HEIGHT/(480.0F*PDM.DENSITY);
		if(view.getLayoutParams().width>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.width=(int)(layoutParams.width*scale);
		}
		if(view.getLayoutParams().height>0){
			final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
			layoutParams.height=(int)(layoutParams.height*scale);
		}
		return view;
	}
	
	
	/**
		* @param c 当前上下文参数
		* @param pageclazz 页面的字节码
		* @param zindex 该页面的压栈位置
		*/
	 public static void start(Context c, Class<? extends Page> pageclazz, int zindex){
			
		 	 // PageHolder reads "page" and "zindex"; FRONT replaces all shown views and BACK
		 	 // inserts the new view beneath them.
		 	 Broad.send(c, PageHolder.class, PageHolder.PAGE_START, new String[]{"page","zindex"}
			 ,new Object[]{pageclazz,zindex});
		}
	 
	 /**
		* @param c 当前上下文参数
		* @param pageclazz 页面的字节码
		* @param zindex 该页面的压栈位置
		 * @param keys 该页面所带参数的名字
		 * @param values 该页面所带参数的实体
		*/
	 public static void start(Context c,Class<? extends Page> pageclazz, int zindex, String[] keys, Object[] values){
			// Caller pairs go first and the fixed keys last: keys {"name"} and values {"a"} become
			// {"name","page","zindex"} and {"a",class,zindex}; keys and values must be equal in
			// length or the pairs no longer line up.
			String[] args=new String[keys.length+2];
			Object[] objs=new Object[values.length+2];
			for (int i = 0; i < keys.length; i++) {
				args[i]=keys[i];
			}
			args[keys.length]="page";
			args[keys.length+1]="zindex";
			for (int i = 0; i < values.length; i++) {
				objs[i]=values[i];
			}
			objs[values.length]=pageclazz;
			objs[values.length+1]=zindex;
		    Broad.send(c, PageHolder.class, PageHolder.PAGE_START, args, objs);
		}
	 
	 /**
		 * 特殊性质的页面启动
		* @param c 当前上下文参数
		* @param pageclazz 页面的字节码
		* @param zindex 该页面的压栈位置
		 * @param keys 该页面所带参数的名字
		 * @param values 该页面所带参数的实体
		*/
	 public static void specialStart(Context c,Class<? extends Page> pageclazz, int zindex, String[] keys, Object[] values){
			String[] args=new String[keys.length+2];
			Object[] objs=new Object[values.length+2];
			for (int i = 0; i < keys.length; i++) {
				args[i]=keys[i];
			}
			args[keys.length]="page";
			args[keys.length+1]="zindex";
			for (int i = 0; i < values.length; i++) {
				objs[i]=values[i];
			}
			objs[values.length]=pageclazz;
			objs[values.length+1]=zindex;
		    // Only the message type differs from start, which makes PageHolder run SpecialBindData
		    // and accept the SPECIAL position.
		    Broad.send(c, PageHolder.class ,PageHolder.SPECIAL_PAGE_START, args, objs);
		}
	 
	 protected View baseview(){
		 return base;
	 }
		public WebBinder getWebBinder() {
			return application.getBinder();
		}
		
		public void startThread(Runnable target){
			// Starts a new thread on every call.
			new Thread(target).start();
		}
	 
}
