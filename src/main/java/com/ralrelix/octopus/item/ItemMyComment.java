/*
 * Shows one of the user's own comments, with avatar, name, elapsed time, praise count, comment
 * text and the title of the item it was posted on. A long press opens a confirm dialog that
 * broadcasts the comment JSON to PersonActivity for deletion. A tap on the title opens
 * ContentActivity with that item's id, title and date. The avatar is fetched through startThread
 * and applied on the handler thread.
 */
package com.ralrelix.octopus.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ralrelix.octopus.ContentActivity;
import com.ralrelix.octopus.PersonActivity;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;
import com.ralrelix.pdm.util.DateUtil;
import com.ralrelix.pdm.util.ImageUtil;
import com.ralrelix.pdm.util.Util;

import java.io.File;

import org.json.JSONObject;

public class ItemMyComment extends Item {

	private Context context;
	private JSONObject obj;
	private TextView nameText,timeText,zanText,comText,titleText;
	private RelativeLayout mainLayout;
	private AQuery query;
	private ImageView headIcon;
	/**
	 * Posts to the thread that constructed this item, so setHead's view updates run there.
	 */
	private Handler handler = new Handler();
	private LinearLayout vLineLayout;
	public ItemMyComment(Context context,JSONObject obj) {
		super(context);
		this.context = context;
		this.obj = obj;
		query = new AQuery(context);
		setContentView(R.layout.item_my_comment);
	}

	@Override
	public void bindData() {
		setHead();
		nameText.setText(Util.getString(obj, "name"));
		// Passes the current time, formatted as "yyyy-MM-dd HH:mm:ss", together with the stored
		// comment_date to DateUtil to get the shown time text.
		timeText.setText(DateUtil.countTimeByMin(DateUtil.newDate("yyyy-MM-dd HH:mm:ss"), Util.getString(obj, "comment_date")));
		zanText.setText(Util.getInt(obj, "prop_num")+res.getString(R.string.praise));
		// The praise text is always filled in but shown only for counts above zero.
		if(Util.getInt(obj, "prop_num") > 0){
			zanText.setVisibility(View.VISIBLE);
		}else{
			zanText.setVisibility(View.GONE);
		}
		
		comText.setText(Util.getString(obj, "comment_content"));
		titleText.setText(Util.getString(obj, "channel_brief_info_title"));
		// The vertical line is always hidden for this item type.
		vLineLayout.setVisibility(LinearLayout.GONE);
	}

	@Override
	public void bindListener() {
		mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(res.getText(R.string.is_del_current_comment));
				// Confirming sends the whole comment as a JSON string under "obj" with code 0; the
				// delete itself is left to the receiver in PersonActivity.
				builder.setPositiveButton(res.getText(R.string.del), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//删除
						Broad.send(context, PersonActivity.class,
								0, "obj", obj.toString());
						builder.create().dismiss();
					}
				});
				builder.setNegativeButton(res.getText(R.string.cannel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
					}
				});
				builder.create().show();
				// Returning false leaves the long press unconsumed, so other handling of the same
				// touch can still run.
				return false;
			}
		});
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the id, title and date are forwarded, which is the subset ContentActivity
				// receives here.
				JSONObject data = new JSONObject();
				Util.putString(data, "channel_brief_info_id", Util.getString(obj, "channel_brief_info_id"));
				Util.putString(data, "channel_brief_info_title", Util.getString(obj, "channel_brief_info_title"));
				Util.putString(data, "channel_brief_info_date", Util.getString(obj, "channel_brief_info_date"));
				Intent intent = new Intent(context,ContentActivity.class);
				// NEW_TASK lets the start go through a non-Activity context, but the next line
				// casts context to Activity, so this item must be created with an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.putExtra("data", data.toString());
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
			}
		});
	}

	@Override
	public void bindView() {
		nameText = (TextView)bindViewById(R.id.name_text);
		timeText = (TextView)bindViewById(R.id.time_text);
		zanText = (TextView)bindViewById(R.id.zan_text);
		comText = (TextView)bindViewById(R.id.com_text);
		vLineLayout = (LinearLayout)bindViewById(R.id.v_line_layout);
		headIcon = (ImageView)bindViewById(R.id.head_icon);
		mainLayout = (RelativeLayout)bindViewById(R.id.main_layout);
		titleText = (TextView)bindViewById(R.id.title_text);
	}
	private void setHead(){
		//加载图片
		startThread(new Runnable() {
			@Override
			public void run() {
				final File file = ImageUtil.setHeadIamge(
						Util.getString(obj, "uid")
						, Util.getString(obj, "avatar_url"));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null file from the avatar fetch falls back to the default head bitmap;
						// otherwise AQuery loads the file at width(40).
						if(file == null){
							headIcon.setImageBitmap(Util.getDefaultHeadImage(context));
						}else{
							query.id(headIcon).image(file,width(40));
						}
					}
				});
			}
		});
	}
}
