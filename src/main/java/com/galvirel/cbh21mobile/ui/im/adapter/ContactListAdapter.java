/*
 * Backs a sticky-header contact list with a letter sidebar, search filtering and, in CHECKBOX_ITEM
 * mode, a check box per contact. It keeps two lists: mOldFriendsInfos holds every contact from the
 * last updateData call, and mFriendsInfos holds the rows on screen, which is that same list
 * outside a search or the filter's result during one. Check state lives in mCheckRecord, indexed
 * by position in the full list, so getView maps each shown row back to its full-list index before
 * reading or writing it. updateData rebuilds the section tables and carries checks over by jid,
 * while the filter swaps mFriendsInfos and sets isSearch, which collapses all headers into one.
 */
package com.galvirel.cbh21mobile.ui.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersAdapter;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer, Filterable {
	public final static short DEFAULT_ITEM = 0;
	public final static short CHECKBOX_ITEM = 1;
	/**
	 * Values held in mCheckRecord, one entry per contact in the full list.
	 */
	public final static int TYPE_CHECKED = 1;
	public final static int TYPE_NOCHECKED = 0;
	private View.OnClickListener mCheckBoxOnClick;
	/**
	 * Guards mOldFriendsInfos while updateData refills it and while the filter copies it on its
	 * worker thread.
	 */
	private final Object mLock = new Object();
	/**
	 * Set by the filter: true for a non-empty query. While true, updateData leaves mFriendsInfos
	 * and the sidebar alone, and every header reads as the search result.
	 */
	private boolean isSearch = false;
	private short mItemType = DEFAULT_ITEM;

	private Context mContext;
	private ArrayList<FriendsInfo> mFriendsInfos;
	private ArrayList<FriendsInfo> mOldFriendsInfos;

	private int[] mSectionIndices;
	private String[] mSectionLetters;
	private Sidebar mSidebar;
	private List<Integer> mCheckRecord;
	private MyFilter myFilter;

	public ContactListAdapter(Context context, Sidebar sidebar, short itemType) {
		mContext = context;
		mFriendsInfos = new ArrayList<FriendsInfo>();
		// Both fields start as one shared list, so the shown rows and the full list agree until
		// the filter first publishes.
		mOldFriendsInfos = mFriendsInfos;
		mSidebar = sidebar;
		mItemType = itemType;
		mCheckRecord = new ArrayList<Integer>();
	}

	/**
	 * Resets the record to one entry per row of the full list; a row whose jid is in checkedJids
	 * stays checked.
	 */
	private void initCheckRecord(List<String> checkedJids) {
		mCheckRecord.clear();
		int nLen = mOldFriendsInfos.size();
		if (nLen > 0) {
			for (int i = 0; i < nLen; i++) {
				mCheckRecord.add(checkedJids.contains(mOldFriendsInfos.get(i).userJid) ? TYPE_CHECKED
						: TYPE_NOCHECKED);
			}
		}
	}

	public void setCheckBoxOnClickListener(View.OnClickListener ls) {
		mCheckBoxOnClick = ls;
	}

	/**
	 * Expects data grouped by sort_key, since a new section starts wherever the key differs from
	 * the previous contact's: keys A, A, B, C, C give section starts [0, 2, 3] and letters [A, B,
	 * C].
	 */
	public void updateData(List<FriendsInfo> data) {
		int position = 0;
		final ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		final ArrayList<String> sectionLetters = new ArrayList<String>();
		String lastKey = "";
		List<FriendsInfo> list = new ArrayList<FriendsInfo>();
		for (FriendsInfo data1 : data) {
			list.add(data1);
			if (!lastKey.equals(data1.sort_key)) {
				sectionIndices.add(position);
				lastKey = data1.sort_key;
				sectionLetters.add(lastKey);
			}
			position += 1;
		}
		mSectionIndices = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			mSectionIndices[i] = sectionIndices.get(i);
		}
		mSectionLetters = sectionLetters.toArray(new String[sectionIndices
				.size()]);
		// Checked jids must be read before the refill below, because mCheckRecord indices point
		// into the old contents of mOldFriendsInfos.
		List<String> checkedJids = new ArrayList<String>();
		for (int i = 0; i < mCheckRecord.size(); i++) {
			if (mCheckRecord.get(i) == TYPE_CHECKED) {
				checkedJids.add(mOldFriendsInfos.get(i).userJid);
			}
		}
		synchronized (mLock) {
			// Refilled in place rather than replaced, so the list object that mFriendsInfos may
			// share stays the same.
			mOldFriendsInfos.clear();
			mOldFriendsInfos.addAll(list);
		}
		// During a search the shown rows stay the filtered result until the filter runs again.
		if (!isSearch) {
			mFriendsInfos = mOldFriendsInfos;
			if (mFriendsInfos.size() > 0) {
				mSidebar.setVisibility(View.VISIBLE);
			} else {
				mSidebar.setVisibility(View.GONE);
			}
		}
		// Rebuilt after the refill so mCheckRecord has one entry per new contact; a contact stays
		// checked if its jid is still present.
		initCheckRecord(checkedJids);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFriendsInfos.size();
	}

	@Override
	public FriendsInfo getItem(int position) {
		return mFriendsInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Full-list index of this row, found with indexOf because filtered rows are the same
		// objects copied from mOldFriendsInfos; -1 means the contact is not in the full list, so
		// the row shows unchecked and its toggles are ignored.
		final int index = mOldFriendsInfos.indexOf(mFriendsInfos.get(position));
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view without a holder is not reused; a fresh row is inflated in its
			// place.
			if (holder == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.contacts_listview_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.included = (ImageView) convertView
						.findViewById(R.id.included);
				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			}
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contacts_listview_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.included = (ImageView) convertView.findViewById(R.id.included);
			holder.icon = (NetworkImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}

		FriendsInfo bean = mFriendsInfos.get(position);
		holder.name.setText(bean.nickName);
		holder.icon.setDefaultImageResId(R.drawable.im_default_icon);
		holder.icon.setErrorImageResId(R.drawable.im_default_icon);
		holder.icon.setImageUrl(MyUtil.getAvatarURL(mContext, bean.userJid),
				CBH21Application.getInstance().getImageLoader());
		// Group members never get a check box: in CHECKBOX_ITEM mode they show the included mark
		// instead, and in any other mode neither view shows.
		if (bean.isGroupMember) {
			switch (mItemType) {
			case CHECKBOX_ITEM:
				holder.checkbox.setVisibility(View.GONE);
				holder.included.setVisibility(View.VISIBLE);
				break;
			default:
				holder.checkbox.setVisibility(View.GONE);
				holder.included.setVisibility(View.GONE);
				break;
			}
		} else {
			switch (mItemType) {
			case CHECKBOX_ITEM:
				holder.checkbox.setVisibility(View.VISIBLE);
				// The listener is replaced before setChecked below, so that setChecked on a
				// recycled view calls this row's listener and not one bound to another row's
				// index.
				holder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (index < 0) {
									return;
								}
								if (isChecked) {
									mCheckRecord.set(index, TYPE_CHECKED);
								} else {
									mCheckRecord.set(index, TYPE_NOCHECKED);
								}
							}

						});
				// The check box is tagged with its contact only when an outside click listener has
				// been set.
				if (mCheckBoxOnClick != null) {
					holder.checkbox.setOnClickListener(mCheckBoxOnClick);
					holder.checkbox.setTag(bean);
				}
				if (index >= 0 && mCheckRecord.get(index) == TYPE_CHECKED) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}
				break;

			default:
				holder.checkbox.setVisibility(View.GONE);
				break;
			}
			// The included mark shows only for group members, so it is hidden on every other row.
			holder.included.setVisibility(View.GONE);
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public CheckBox checkbox;
		public ImageView included;
		public NetworkImageView icon;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped to the first or last section; an empty list gives 0.
		if (mSectionIndices.length == 0) {
			return 0;
		}
		int index = section;
		// Out-of-range sections clamp to the last or first start: with starts [0, 2, 3], section 5
		// returns 3.
		if (index >= mSectionIndices.length) {
			index = mSectionIndices.length - 1;
		} else if (index < 0) {
			index = 0;
		}
		return mSectionIndices[index];
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0) {
			return 0;
		} else if (position >= mSectionIndices[mSectionIndices.length - 1]) {
			return mSectionIndices.length - 1;
		}
		// Arrays.binarySearch returns -(insertion point) - 1 for a position that is not a section
		// start, so -index - 2 is the section that began just before it: with starts [0, 2, 3],
		// position 1 gives -2 and then section 0.
		int index = Arrays.binarySearch(mSectionIndices, position);
		if (index < 0) {
			index = -index - 2;
		}
		return index;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		HeaderViewHolder holder;
		if (view != null) {
			holder = (HeaderViewHolder) view.getTag();
			if (holder == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.contacts_list_header, null);
				holder = new HeaderViewHolder();
				holder.text = (TextView) view.findViewById(R.id.head);
				view.setTag(holder);
			}
		} else {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.contacts_list_header, null);
			holder = new HeaderViewHolder();
			holder.text = (TextView) view.findViewById(R.id.head);
			view.setTag(holder);
		}
		// A search shows one shared result header instead of letters.
		if (isSearch) {
			holder.text.setText(mContext.getString(R.string.search_result));
		} else {
			holder.text.setText(mFriendsInfos.get(position).sort_key);
		}

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal ids share a header: during a search every row returns 0, so one header
		// covers all results; otherwise rows whose sort_key begins with the same char share one,
		// so "A" gives 65.
		if (isSearch) {
			return 0L;
		} else {
			return mFriendsInfos.get(position).sort_key.charAt(0);
		}

	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and reused afterwards.
		if (myFilter == null) {
			myFilter = new MyFilter();
		}
		return myFilter;
	}

	class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Initiate our results object
			FilterResults results = new FilterResults();

			if (!TextUtils.isEmpty(prefix)) {
				isSearch = true;
				ArrayList<FriendsInfo> values;
				synchronized (mLock) {
					// Filtering runs on the Filter's worker thread, so the full list is copied
					// under mLock and then scanned without holding it.
					values = new ArrayList<FriendsInfo>(mOldFriendsInfos);
				}

				int count = values.size();

				// Create a new array that will be the new values
				ArrayList<FriendsInfo> newValues = new ArrayList<FriendsInfo>(
						count);

				// Start looping through each item in the full list
				String prefixString = prefix.toString();
				for (int i = 0; i < count; i++) {
					FriendsInfo value = values.get(i);
					// If the item in the array matches our query, add it
					// to the
					// new array
					if (!TextUtils.isEmpty(value.nickName) && value.nickName.contains(prefixString)) {
						newValues.add(value);
					} else if (!TextUtils.isEmpty(value.search_key)) {
						String[] array = value.search_key
								.split(",");
						int nArrayLen = array.length;
						for (int j = 0; j < nArrayLen; j++) {
							if (array[j].startsWith(prefixString.toUpperCase())) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				// Set the Filter Results to our new array of values
				results.values = newValues;
				results.count = newValues.size();
			} else {
				// An empty query ends the search and yields a copy of the full list.
				synchronized (mLock) {
					isSearch = false;
					ArrayList<FriendsInfo> list = new ArrayList<FriendsInfo>(
							mOldFriendsInfos);

					results.values = list;
					results.count = list.size();
				}

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// mCheckRecord stays indexed by the full list; getView maps each filtered row to its
			// full-list index.
			mFriendsInfos = (ArrayList<FriendsInfo>) results.values;
			// Let the adapter know about the updated list
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}
	}

}
