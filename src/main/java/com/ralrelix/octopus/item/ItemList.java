/*
 * Renders one feed entry from a JSONObject into the item_list layout, in one of two forms: a
 * "special" banner with a cover image and description, or a regular card with tags, title, source,
 * praise and comment counts and a text, image or icon-typed body. bindView looks up every child
 * view into fields, and bindData then reads the JSON and calls the setters below, which rely on
 * those fields. Image setters hand the file fetch and decode to startThread and post the view
 * changes back through handler. The showTjIcon and showZhuantiIcon flags, set earlier in bindData,
 * decide how the tag line is formatted.
 */
package com.ralrelix.octopus.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.PDM;
import com.ralrelix.pdm.util.BitmapCompressTools;
import com.ralrelix.pdm.util.ImageUtil;
import com.ralrelix.pdm.util.Util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemList extends Item{

	/**
	 * Source record for this card; read only by bindData.
	 */
	private JSONObject data;
	private TextView cntext;
	private TextView tagtext;
	private TextView titletext;
	private TextView fromtext;
	private TextView zantext;
	private TextView pltext;
	private ImageView img;
	private ImageView imgicon;
	private ImageView plImg;
	private ImageView zanImg;
	private FrameLayout imgLayout;
	private ImageView tjIcon;
	private LinearLayout zanLinealayout;
	private LinearLayout content_layout;
	private FrameLayout specialLayout;
	private ImageView special_img,special_moban;
	private TextView special_text;
	private AQuery query;
	private int ids[] = new int[]{
			R.drawable.a1,
			R.drawable.a2,
			R.drawable.a3,
			R.drawable.a4
	};	
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed this item; every
	 * image setter applies its view changes through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by setTJIcon from whether a tip URL was given, not from whether that image later
	 * decodes.
	 */
	private boolean showTjIcon = false;
	/**
	 * Set when the record's "special" flag is true; together with showTjIcon it makes the tag text
	 * start with " ·" so it follows the icon.
	 */
	private boolean showZhuantiIcon = false;
	
	public ItemList(Context context,JSONObject data) {
		super(context);
		this.data = data;
		setContentView(R.layout.item_list);
	}

	@Override
	public void bindData() {
		// A true "isSpecial" shows only the banner and hides content_layout; none of the regular
		// card fields are filled in that case.
		boolean isSpecial = Util.getBoolean(data, "isSpecial");
		if(isSpecial){
			JSONArray coversArr = Util.getJsonArray(data, "channel_info_covers");
			String img_url = "";
			String description = Util.getString(data, "channel_info_description");
			// Without a covers array img_url stays "" and setZTImg is still called with it; only
			// the first cover's resource_info_url is used.
			if(coversArr!=null){
				JSONObject coverObj = Util.getJsonObject(coversArr, 0);
				img_url = Util.getString(coverObj, "resource_info_url");
			}
			specialLayout.setVisibility(View.VISIBLE);
			setZTImg(img_url);
			special_moban.setImageResource(R.drawable.zhuanti_yinying);
			special_text.setText(description);
			content_layout.setVisibility(View.GONE);			
		}else{
			// This must run before the tags are formatted, because it sets the flags that pick
			// between setTag and setTag_img.
			if(Util.getBoolean(data, "special")){
				tjIcon.setImageResource(R.drawable.zhuanti);
				showZhuantiIcon = true;
			}else{
				setTJIcon(Util.getString(data, "tip_img_url"));
			}
			JSONArray tags = Util.getJsonArray(data, "tags");
			String icon_type,resourcetype ,img_url;
			Log.i("ItemList",data.toString());
			int type = Util.getInt(data, "channel_brief_info_type");
			// Type 10 is the pinned ad: setGuangGaoTag ignores its argument and shows fixed text,
			// and the praise/comment row is hidden.
			if(type == 10){//置顶广告
				img_url = Util.getString(data, "img_url");
				setTitle(Util.getString(data, "channel_brief_info_title"));
				setGuangGaoTag("");
				setFrom(Util.getString(data, "content_from"));
				setImg(img_url);
				
				zanLinealayout.setVisibility(View.GONE);
			}else{//非置顶广告
				zanLinealayout.setVisibility(View.VISIBLE);
				String tagstr = "";
				if(tags!=null){
					JSONObject tag;
					// At most the first three tags are joined, each followed by " · ". For tags
					// "a" and "b" the string is "a · b · ", and cutting the last three characters
					// leaves "a · b".
					for(int i=0;i<tags.length() && i!= 3;i++){
						tag = Util.getJsonObject(tags, i);
						tagstr +=Util.getString(tag, "channel_info_id")+" · ";
					}
					// An empty tags array leaves tagstr empty, so the tag text is not changed.
					if(tagstr.length()>0){
						if(showTjIcon || showZhuantiIcon){
							setTag_img(tagstr.substring(0,tagstr.length()-3));	
						}else{
							setTag(tagstr.substring(0,tagstr.length()-3));
						}						
					}
				}
				setTitle(Util.getString(data, "channel_brief_info_title"));
				setFrom(Util.getString(data, "content_from"));
				setZan(Util.getInt(data, "prop_num"));
				setPingLun(Util.getInt(data, "comment_num"));		
				// Only "text", "img" and "icon" change the body; any other value leaves the body
				// views as they are.
				resourcetype = Util.getString(data, "resourcetype");
				if(resourcetype.equals("text")){
					setContent(Util.getString(data, "channel_brief_info_content"));
				}else if(resourcetype.equals("img")){				
					setImg(Util.getString(data, "img_url"));
				}else if(resourcetype.equals("icon")){
					icon_type = Util.getString(data, "icon_type");
					// For "icon" the body image is shown the same way for both types; only the
					// overlay drawable differs, and an unknown icon_type shows nothing.
					if(icon_type.equals("video")){
						imgicon.setBackgroundResource(R.drawable.shipin);
						setImg(Util.getString(data, "img_url"));
					}
					if(icon_type.equals("imgs")){				
						setImg(Util.getString(data, "img_url"));
						imgicon.setBackgroundResource(R.drawable.tuzu);
					}
				}
			}			
		}
		
	}

	@Override
	public void bindListener() {
		
	}

	@Override
	public void bindView() {
		// Every field used by bindData and the setters is bound here, so bindData must not run
		// before this method.
		query = new AQuery(context);
		cntext				= (TextView)bindViewById(R.id.content_simple_text);
		tagtext 			= (TextView)bindViewById(R.id.content_tag_text);
		titletext 			= (TextView)bindViewById(R.id.content_title_text);
		fromtext 			= (TextView)bindViewById(R.id.content_from_text);
		zantext 			= (TextView)bindViewById(R.id.content_zan_text);
		pltext 				= (TextView)bindViewById(R.id.content_pl_text);
		img 				= (ImageView)bindViewById(R.id.content_img);
		imgicon 			= (ImageView)bindViewById(R.id.content_img_icon);
		plImg  				=(ImageView)bindViewById(R.id.pl_img);
		zanImg 				=(ImageView)bindViewById(R.id.zan_img);
		imgLayout 			=(FrameLayout)bindViewById(R.id.img_layout);
		tjIcon 				=(ImageView)bindViewById(R.id.tuijian_img);
		zanLinealayout 		=(LinearLayout)bindViewById(R.id.zanLinealayout);
		content_layout 		= (LinearLayout)bindViewById(R.id.content_layout);
		specialLayout 		= (FrameLayout)bindViewById(R.id.specialLayout);
		special_img 		= (ImageView)bindViewById(R.id.special_img);
		special_moban 		= (ImageView)bindViewById(R.id.special_moban);
		special_text 		= (TextView)bindViewById(R.id.special_text);
		
	}
	
	/**
	 * Only the plain text body gets the listener; taps on the image or title are not routed here.
	 */
	public void setOnClickListener(View.OnClickListener listener){
		cntext.setOnClickListener(listener);
	}
	
	public void setTag(String tag){
		Log.i("ItemList",tag);
		tagtext.setText(tag);
	}
	/**
	 * The argument is only logged; the shown text is always the fixed promotion label.
	 */
	public void setGuangGaoTag(String tag){
		Log.i("ItemList",tag);
		tagtext.setText("今日推广");
	}
	public void setTag_img(String tag){
		Log.i("ItemList",tag);
		tagtext.setText(" ·"+tag);
	}
	
	public void setTitle(String title){
		titletext.setText(title);
	}
	
	public void setFrom(String from){
		fromtext.setText(from);
	}
	
	/**
	 * A zero count hides both the icon and the number. The number is still written, so a later
	 * non-zero call only has to change visibility.
	 */
	public void setZan(int count){
		if(count == 0){
			zanImg.setVisibility(View.GONE);
			zantext.setVisibility(View.GONE);
		}else{
			zanImg.setVisibility(View.VISIBLE);
			zantext.setVisibility(View.VISIBLE);
		}
		zantext.setText(count+"");
	}
	
	public void setPingLun(int count){
		if(count == 0){
			plImg.setVisibility(View.GONE);
			pltext.setVisibility(View.GONE);
		}else{
			plImg.setVisibility(View.VISIBLE);
			pltext.setVisibility(View.VISIBLE);
		}
		pltext.setText(count+"");
	}
	
	//将全角转换为半角
	public void setContent(String content){
		
		// Trimmed, then converted to half-width before display; the view is made visible here
		// because it is not shown for image entries.
		cntext.setText(toDBC(content.trim()));
		cntext.setVisibility(View.VISIBLE);
	}
	/**
	 * Maps full-width characters to their ASCII forms: the ideographic space U+3000 becomes ' ',
	 * and U+FF01–U+FF5E are shifted down by 65248, so 'Ａ' (65313) becomes 'A' (65).
	 */
	private final String toDBC(String input) {
	    char c[] = input.toCharArray();
	     
	    for (int i = 0; i < c.length; i++) {
	        if(c[i] == '\u3000') {
	            c[i] = ' ';
	        } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
	            c[i] = (char)(c[i] - 65248);
	        }
	     }
	         
	    return new String(c);
	}
	
	/**
	 * Shows the image area at once, then sizes the view to the image's aspect ratio once the file
	 * is fetched.
	 */
	public void setImg(final String url){
		imgLayout.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		startThread(new Runnable() {
			@Override
			public void run() {
				final File file = ImageUtil.setImage(url, "/sdcard/octopus/cache/pic/low/");
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decodes only the bounds, not the pixels, so the size can be read cheaply before
				// AQuery loads the file.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(),opt);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When either dimension comes back zero, a placeholder drawable is shown
						// at width(268) with a 292:536 ratio.
						if(opt.outHeight ==0 || opt.outWidth ==0){
							int height = width(536-268)*292/536;
							FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width(536-268),height);
							img.setLayoutParams(params);
							query.id(img).image(R.drawable.bian_default);
						}else{
							// Height keeps the file's aspect ratio at width(268): if that returns
							// 268 and the image is 800×600, the height is 268*600/800 = 201.
							int height = width(536-268)*opt.outHeight/opt.outWidth;
							FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width(536-268),height);
							img.setLayoutParams(params);
							query.id(img).image(file,width(536-268));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Decodes the full bitmap with default options into the banner image, with no sizing or
	 * placeholder.
	 */
	public void setZTImg(final String url){
		startThread(new Runnable() {
			@Override
			public void run() {
				File file = ImageUtil.setImage(url, "/sdcard/octopus/cache/pic/low/");
				BitmapFactory.Options opt = new BitmapFactory.Options();
				final Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath(),opt);
				handler.post(new Runnable() {
					@Override
					public void run() {
						special_img.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
	
	/**
	 * The image is decoded with a 536×248 sample target but shown in a fixed 536×62 box scaled by
	 * PDM.scale, with MATRIX scale type, so it is not fitted to the box.
	 */
	public void setJImg(final String url){
		imgLayout.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		startThread(new Runnable() {
			@Override
			public void run() {
				File file = ImageUtil.setImage(url, "/sdcard/octopus/cache/pic/low/");
				final Bitmap bitmap= BitmapCompressTools.decodeSampledBitmapFromFile(file.getAbsolutePath(),536,248);
				handler.post(new Runnable() {
					@Override
					public void run() {
						int width = 536,height = 62;
						FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(PDM.scale*width, PDM.scale*height);
						img.setLayoutParams(params);
						img.setScaleType(ImageView.ScaleType.MATRIX);
						img.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
	
	/**
	 * The same flow as setImg(String), but it sizes and loads into the given ImageView while still
	 * making the card's own image area visible.
	 */
	public void setImg(final ImageView imageView,final String url){
		imgLayout.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		startThread(new Runnable() {
			@Override
			public void run() {
				final File file = ImageUtil.setImage(url, "/sdcard/octopus/cache/pic/low/");
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(),opt);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(opt.outHeight ==0 || opt.outWidth ==0){
							int height = width(536-268)*292/536;
							FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width(536-268),height);
							imageView.setLayoutParams(params);
							query.id(imageView).image(R.drawable.bian_default);
						}else{
							int height = width(536-268)*opt.outHeight/opt.outWidth;
							FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width(536-268),height);
							imageView.setLayoutParams(params);
							query.id(imageView).image(file,width(536-268));
						}
					}
				});
			}
		});
	}
	
	public void setTJIcon(final String url){
		// A null or empty URL hides the icon and clears showTjIcon at once, with no background
		// work.
		if(url == null || url.equals("")){
			tjIcon.setVisibility(View.GONE);
			showTjIcon = false;
		}else{
			//加载图片
			tjIcon.setVisibility(View.VISIBLE);
			// The flag is set before the load finishes, so the tag format is chosen even if the
			// icon is hidden later.
			showTjIcon = true;
			startThread(new Runnable() {
				@Override
				public void run() {
					final File file = ImageUtil.setImage(url, "/sdcard/octopus/cache/pic/low/");
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(),opt);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// If the fetched file has no readable size, the icon is hidden again
							// after having been shown.
							if(opt.outHeight ==0 || opt.outWidth ==0){
								tjIcon.setVisibility(View.GONE);	
							}else{
								tjIcon.setVisibility(View.VISIBLE);
								query.id(tjIcon).image(file, 0);
							}							
						}
					});
				}
			});
		}
	}
}
