// Stand-in for MuPDF's viewer activity (com.artifex.mupdfdemo, not served by any registry): the
// PDF renderer is not rebuilt; this plain screen shows the name of the file it was given.
// Needs a manifest entry.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		TextView fileName = new TextView(this);
		fileName.setGravity(Gravity.CENTER);
		fileName.setText(uri == null ? "" : uri.getLastPathSegment());
		setContentView(fileName);
	}
}
