/*
 * Runs the first-run choice. bindData builds a titled group of checkboxes for each non-empty list
 * in extra "obj". Each checkbox keeps its channel id as its tag. The button sends the checked ids
 * to takeTag, and only on success stores them as local tags, marks the first run over and moves to
 * MainActivity.
 */
package com.ralrelix.octopus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.octopus.entity.InitOver;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First run: the recommended stars, themes and topics (extra "obj") to choose from; the button
 * subscribes the chosen ones, adds them to my tags and opens the main screen.
 */
public class InitActivity extends BaseActivity {
	private LinearLayout layout;
	private Button button;
	/**
	 * Every checkbox in all groups, in display order; the button's handler reads the checked state
	 * from here.
	 */
	private List<CheckBox> boxes = new ArrayList<CheckBox>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_init);
	}

	@Override
	public void bindView() {
		layout = (LinearLayout) bindViewById(R.id.init_layout);
		button = (Button) bindViewById(R.id.init_button);
	}

	@Override
	public void bindData() {
		JSONObject obj = Util.newJsonObject(getIntent().getStringExtra("obj"));
		addGroup(R.string.init_stars, Util.getJsonArray(obj, "stars"));
		addGroup(R.string.init_themes, Util.getJsonArray(obj, "themes"));
		addGroup(R.string.init_topics, Util.getJsonArray(obj, "topics"));
	}

	private void addGroup(int title, JSONArray array) {
		// A missing or empty group adds nothing, not even its title.
		if (array == null || array.length() == 0) return;
		TextView text = new TextView(this);
		text.setText(title);
		layout.addView(text);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = Util.getJsonObject(array, i);
			CheckBox box = new CheckBox(this);
			box.setText(Util.getString(item, "channel_info_label"));
			// The id rides on the view so the click handler can collect it without keeping the
			// JSON.
			box.setTag(Util.getString(item, "channel_info_id"));
			layout.addView(box);
			boxes.add(box);
		}
	}

	@Override
	public void bindListener() {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<String> tags = new ArrayList<String>();
				String str = "";
				for (CheckBox box : boxes) {
					if (box.isChecked()) {
						tags.add((String) box.getTag());
						// Ids are joined with a trailing comma: checking "3" and "8" sends "3,8,".
						// With nothing checked, "" is still sent.
						str += box.getTag() + ",";
					}
				}
				startThread(getWebBinder().takeTag(application.getServerId(), str, 1, new Script() {
					@Override
					public boolean onResult(String result, String message, JSONObject obj) {
						// Only on success are the tags stored, the first run marked over and the
						// main screen opened; finish removes this screen from the back stack.
						if (result.equals("0")) {
							for (String tag : tags) {
								application.getSqlite().addTag(tag);
							}
							new InitOver(InitActivity.this).setIsOver(true);
							startActivity(new Intent(InitActivity.this, MainActivity.class));
							finish();
						} else if (result.equals("-1")) {
							// Result "-1" means there was no answer, so the generic network
							// message is shown.
							Toast.makeText(InitActivity.this, R.string.network_error, 2000).show();
						} else {
							Toast.makeText(InitActivity.this, message, 2000).show();
						}
						return false;
					}
				}));
			}
		});
	}
}
