/*
 * Shows one line of text: it inflates the status layout through the parent activity and displays
 * the "statusMsg" extra of the starting intent.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class StatusTextActivity extends Activity {
	private TextView tvStatusText;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		View view = LayoutInflater.from(getParent()).inflate(
				R.layout.statustext, null);
		setContentView(view);
		tvStatusText = (TextView) findViewById(R.id.statustext_tv_statustext);
		// getExtras() is null for an intent without extras, so starters must supply statusMsg.
		String statusMsg = getIntent().getExtras().getString("statusMsg");
		tvStatusText.setText(statusMsg);
	}
}
