/*
 * Shows one article taken from the item JSON passed in extra "data". The title is set at once and
 * the body is requested from the web binder. The collect button and the comment box send their own
 * requests, and toastScript shows each answer's message. The data and tag fields, set in bindData,
 * supply the ids that both listeners send.
 */
package com.ralrelix.octopus;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.util.Util;

import org.json.JSONObject;

/**
 * An article from extra "data" (an item's JSON): title, body from the service, collect and
 * comment.
 */
public class ContentActivity extends BaseActivity {
	/**
	 * The item JSON from the intent, which supplies the article id, date and title for every
	 * request.
	 */
	private JSONObject data;
	/**
	 * The first entry of the item's "tags" array; its label goes with the content request and its
	 * id with collect.
	 */
	private JSONObject tag;
	private TextView titleText;
	private TextView bodyText;
	private View collectButton;
	private EditText commentEdit;
	private View sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_content);
	}

	@Override
	public void bindView() {
		titleText = (TextView) bindViewById(R.id.article_title);
		bodyText = (TextView) bindViewById(R.id.article_body);
		collectButton = bindViewById(R.id.article_collect);
		commentEdit = (EditText) bindViewById(R.id.article_comment);
		sendButton = bindViewById(R.id.article_send);
	}

	@Override
	public void bindData() {
		data = Util.newJsonObject(getIntent().getStringExtra("data"));
		tag = Util.getJsonObject(Util.getJsonArray(data, "tags"), 0);
		titleText.setText(Util.getString(data, "channel_brief_info_title"));
		// The request is built from the server id, article id, date and tag label; getContent
		// returns a Runnable, which runs on a new thread.
		startThread(getWebBinder().getContent(application.getServerId(), Util.getString(data, "channel_brief_info_id"),
				Util.getString(data, "channel_brief_info_date"), Util.getString(tag, "channel_info_label"),
				new ObjectScript() {
					@Override
					public boolean onResult(String result, String message, JSONObject obj) {
						// The body is filled only through onItem, and this returns true only for
						// result "0".
						return result.equals("0");
					}

					@Override
					public void onItem(JSONObject obj) {
						bodyText.setText(Util.getString(obj, "channel_brief_info_content"));
					}
				}));
	}

	@Override
	public void bindListener() {
		collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always reports the answer through toastScript, whether the collect succeeded or
				// failed.
				startThread(getWebBinder().collect(application.getServerId(), Util.getString(tag, "channel_info_id"),
						Util.getString(data, "channel_brief_info_id"), 1, toastScript));
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a comment of only spaces count as empty, so it is never sent.
				String text = commentEdit.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(ContentActivity.this, R.string.main_comment_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				startThread(getWebBinder().reply(application.getServerId(), "", Util.getString(data, "channel_brief_info_date"),
						Util.getString(data, "channel_brief_info_id"), text, "", new Script() {
							@Override
							public boolean onResult(String result, String message, JSONObject obj) {
								// The box is cleared only when the reply succeeds, so the text
								// stays for another try after a failure.
								if (result.equals("0"))
									commentEdit.setText("");
								return toastScript.onResult(result, message, obj);
							}
						}));
			}
		});
	}

	/** Shows the service's message, or the network error when there is no answer. */
	private Script toastScript = new Script() {
		@Override
		public boolean onResult(String result, String message, JSONObject obj) {
			Toast.makeText(ContentActivity.this, message == null ? getString(R.string.network_error) : message,
					Toast.LENGTH_SHORT).show();
			return false;
		}
	};
}
