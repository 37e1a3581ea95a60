/*
 * Shows a titled list in a dialog. The caller supplies the adapter and a listener, a tap closes
 * the dialog before the listener runs, and touching outside also closes it.
 */
package com.galvirel.cbh21mobile.ui.im.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;

/**
 * 列表菜单对话框：标题加一列选项，点中一项后回调监听并关闭对话框
 */
public class MyDialog extends Dialog {

	private TextView mTitle;
	private ListView mListView;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public MyDialog(Context context) {
		super(context, R.style.my_dialog);
		setContentView(R.layout.my_dialog);
		setCanceledOnTouchOutside(true);
		mTitle = (TextView) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 先关闭再回调，回调里可以再弹出新的对话框
				dismiss();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	/**
	 * An overload beside Dialog.setTitle(CharSequence). Both setTitle methods here write to the
	 * layout's own title view, not to the window title.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}
}
