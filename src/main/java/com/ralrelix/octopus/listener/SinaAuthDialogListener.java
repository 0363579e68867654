/*
 * Handles the result of a Weibo authorization dialog. On success it reads the access token, expiry
 * and uid from the returned bundle, then asks users/show.json for that uid's profile. A listener
 * built for login passes the screen name and avatar to webBinder.loginThird on a new thread. When
 * the server answers "0", it stores the returned account and the Weibo token, runs the operate
 * callback and notifies MainActivity. Otherwise the token is saved under the application's current
 * server id and operate runs at once. Dialog errors, cancel and exceptions only show toasts.
 */
package com.ralrelix.octopus.listener;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrelix.octopus.MainActivity;
import com.ralrelix.octopus.OctopusApplication;
import com.ralrelix.octopus.service.WebBinder;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.util.Util;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.AsyncWeiboRunner;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SinaAuthDialogListener implements WeiboAuthListener 
{
	
	
	
	/**
	 * Set in onComplete and read later by the nested callbacks when the token is written to the
	 * local database, so these fields carry state across the asynchronous request.
	 */
	private String token ;
	private String expires_in;
	/**
	 * Picks the branch in the profile callback: true logs the user in through loginThird, false
	 * only stores the token for the current account.
	 */
	private boolean isLogin;
	private Context context;
	private SinaOperate operate;
	private WebBinder webBinder;
	private String uid;
	private ProgressBar progressBar;
	private OctopusApplication application;
	private String screenName;
	private String imgurl;

	public SinaAuthDialogListener(Context context,boolean isLogin,ProgressBar progressBar,OctopusApplication application,SinaOperate operate){
		this.isLogin=isLogin;
		this.context=context;
		this.progressBar= progressBar;
		this.operate=operate;
		this.application=application;
		// Each listener builds its own WebBinder, used only for the loginThird call.
		webBinder=new WebBinder();
	}
	@Override
	public void onComplete(Bundle values) {
		
		Log.i("SinaAuthDialogListener","开始了");
		Log.i("SinaAuthDialogListener","values"+values.keySet());
		
		 // The token, expiry and uid come straight from the bundle keys, and any of them may be
		 // null if the dialog omitted it.
		 token = values.getString("access_token");
		Log.i("SinaAuthDialogListener","token"+(token != null ? " received" : null));
		
		expires_in = values.getString("expires_in");
		Log.i("SinaAuthDialogListener","expires_in"+expires_in);
		
		uid = values.getString("uid");
		Log.i("SinaAuthDialogListener","uid"+uid);
		//根据uid获取用户名
		WeiboParameters params = new WeiboParameters();
		params.add("access_token",token);
		params.add("uid", uid);
		Log.i("SinaAuthDialogListener",""+progressBar);
		// The bar is shown before the profile request is queued. The login path hides it again in
		// the loginThird result callback.
		progressBar.setVisibility(View.VISIBLE);
		// AsyncWeiboRunner reports back through this listener, so everything below runs later than
		// the rest of onComplete.
		AsyncWeiboRunner.request("https://api.weibo.com/2/users/show.json", params, "GET", new RequestListener() {
			
			@Override
			public void onIOException(IOException e) {
				
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError(WeiboException e) {
				
				Toast.makeText(context, e.getMessage(), 2000).show();
			}
			
			@Override
			public void onComplete4binary(ByteArrayOutputStream out) {
				
				
			}
			
			@Override
			public void onComplete(String response) {
				if(isLogin)
				{
					JSONObject obj = Util.newJsonObject(response);
					//根据返回json数据解析出name，img 并更新到服务器
					screenName= Util.getString(obj, "screen_name");
					imgurl= Util.getString(obj, "profile_image_url");
					// loginThird returns a Runnable rather than running, so the network call only
					// happens on the Thread started after it.
					Runnable runnable=webBinder.loginThird(uid, screenName, 100, imgurl,new Script() {

						@Override
						public boolean onResult(String result, String message, JSONObject obj) {
							progressBar.setVisibility(View.GONE);
							// "0" means success, "-1" gets the generic network-error toast, and
							// any other code shows the server's own message.
							if(result.equals("0"))
							{
								JSONObject jsonObject= Util.getJsonObject(obj, "data");
								// The account row is built from the server's "data" object, and
								// updateUser is only called after this write.
								application.getSqlite().upDateAccout(Util.getString(jsonObject, "uid"), Util.getString(jsonObject, "uuid"), Util.getString(jsonObject, "name"), 
										Util.getString(jsonObject, "avatar_url"), Util.getString(jsonObject, "email"), Util.getString(jsonObject, "password")
										, Util.getInt(jsonObject, "bind_type"),0);
								application.updateUser();
								// The token is stored under the server's uid from the reply, not
								// the Weibo uid read from the bundle.
								application.getSqlite().insertSina(Util.getString(jsonObject, "uid"), token, expires_in);
								operate.operate();
								Broad.send(context, MainActivity.class, 7);
							}else if(result.equals("-1"))
							{
								Toast.makeText(context,R.string.network_error, 2000).show();
							}else
							{
								Toast.makeText(context, message, 2000).show();
							}
							return false;
						}
					});
					new Thread(runnable).start();
				}else
				{
					// In binding mode no profile fields are used: the token is keyed by the
					// application's existing server id.
					application.getSqlite().insertSina(application.getServerId(), token, expires_in);
					operate.operate();
				}
				
			}
		});
		progressBar.setVisibility(View.GONE);
	
	
	
	}
	
	@Override
	public void onError(WeiboDialogError e) {
		Toast.makeText(context, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}
	
	@Override
	public void onCancel() {
		Toast.makeText(context, "Auth cancel", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(context, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}

}
