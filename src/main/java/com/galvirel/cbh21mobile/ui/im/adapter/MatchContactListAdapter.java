/*
 * Backs a sticky-header list of matched contacts with a letter sidebar and search, labelling each
 * row by its status as one to add, one to invite or one already added. mOldFriendsInfos holds
 * every contact from the last updateData(List) call, and mFriendsInfos holds the shown rows, which
 * is that same list outside a search or the filter's result during one. updateData(List) rebuilds
 * the section tables that the sidebar and headers read, and updateData(int, ContactBean) swaps one
 * shown row. The filter replaces mFriendsInfos and sets isSearch, which collapses all headers into
 * one.
 */
package com.galvirel.cbh21mobile.ui.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersAdapter;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchContactListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer, Filterable {
	private final Object mLock = new Object();
	/**
	 * Set by the filter: true for a non-empty query; while true, updateData(List) keeps the
	 * filtered rows on screen and leaves the sidebar alone.
	 */
	private boolean isSearch = false;

	/**
	 * Cleared at the start of each updateData call, then used to skip repeated contact ids from
	 * section numbering within that call.
	 */
	private Map<Integer, ContactBean> contactIdMap = null;
	private Context mContext;
	private ArrayList<ContactBean> mFriendsInfos;
	private ArrayList<ContactBean> mOldFriendsInfos;

	private int[] mSectionIndices;
	private String[] mSectionLetters;
	private Sidebar mSidebar;
	private MyFilter myFilter;

	/**
	 * Row labels chosen in getView by status; their colors are read from resources once in the
	 * constructor.
	 */
	private static final String TO_ADD = "+添加";
	private static final String TO_INVITE = "邀请";
	private static final String ALREADY_ADDED = "已添加";
	private int to_add_color;
	private int to_invite_color;
	private int already_added_color;

	public MatchContactListAdapter(Context context, Sidebar sidebar) {
		mContext = context;
		mFriendsInfos = new ArrayList<ContactBean>();
		mOldFriendsInfos = mFriendsInfos;
		mSidebar = sidebar;
		contactIdMap = new HashMap<Integer, ContactBean>();
		to_add_color = context.getResources().getColor(R.color.orange_light);
		to_invite_color = context.getResources().getColor(R.color.green_light);
		already_added_color = context.getResources().getColor(R.color.dark_grey);
	}

	/**
	 * Writes only into mFriendsInfos, so the full list changes too only while both fields refer to
	 * the same list, as after updateData(List) outside a search; pos must lie within the shown
	 * list.
	 */
	public void updateData(int pos, ContactBean cb) {
		if (mFriendsInfos != null) {
			mFriendsInfos.set(pos, cb);
			notifyDataSetChanged();
		}
	}

	public void updateData(List<ContactBean> data) {
		// The whole rebuild runs under mLock so the filter never copies mOldFriendsInfos while it
		// is half refilled.
		synchronized (mLock) {
			// Outside a search the shown list is emptied first; during a search the filtered rows
			// are kept.
			if (mFriendsInfos != null && !isSearch) {
				if (mFriendsInfos.size() > 0) {
					mFriendsInfos.clear();
				}
			}
			int position = 0;
			final ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
			final ArrayList<String> sectionLetters = new ArrayList<String>();
			String lastKey = "";
			contactIdMap.clear();
			// Sections are counted only over contacts whose id is not yet in contactIdMap, yet the
			// addAll below still adds all of data, so duplicates shift the rows away from the recorded indices.
			for (ContactBean cb : data) {
				int contactId = cb.getContactId();
				if (!contactIdMap.containsKey(contactId)) {
					String alpha = cb.getAlpha();
					// A section starts wherever getAlpha differs from the previous unique
					// contact's: alphas A, A, B give starts [0, 2] and letters [A, B].
					if (!lastKey.equals(alpha)) {
						sectionIndices.add(position);
						lastKey = alpha;
						sectionLetters.add(lastKey);
					}
					position += 1;
					contactIdMap.put(contactId, cb);
				}
			}
			mSectionIndices = new int[sectionIndices.size()];
			for (int i = 0; i < sectionIndices.size(); i++) {
				mSectionIndices[i] = sectionIndices.get(i);
			}
			mSectionLetters = sectionLetters.toArray(new String[sectionIndices
					.size()]);
			// Refilled in place so a shown list that shares this object sees the new contacts.
			mOldFriendsInfos.clear();
			mOldFriendsInfos.addAll(data);
		}
		// Outside a search the full list becomes the shown list, and the sidebar shows only when
		// it has rows.
		if (!isSearch) {
			mFriendsInfos = mOldFriendsInfos;
			if (mFriendsInfos.size() > 0) {
				mSidebar.setVisibility(View.VISIBLE);
			} else {
				mSidebar.setVisibility(View.GONE);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFriendsInfos.size();
	}

	@Override
	public ContactBean getItem(int position) {
		return mFriendsInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.match_contacts_item, null);
				holder = new ViewHolder();
				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.add = (TextView) convertView.findViewById(R.id.add);
				// The placeholder images are the same for every row, so they are set once per
				// inflated view.
				holder.icon.setDefaultImageResId(R.drawable.im_default_icon);
				holder.icon.setErrorImageResId(R.drawable.im_default_icon);
				convertView.setTag(holder);
			}
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.match_contacts_item, null);
			holder = new ViewHolder();
			holder.icon = (NetworkImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.add = (TextView) convertView.findViewById(R.id.add);
			holder.icon.setDefaultImageResId(R.drawable.im_default_icon);
			holder.icon.setErrorImageResId(R.drawable.im_default_icon);
			convertView.setTag(holder);
		}

		ContactBean cb = mFriendsInfos.get(position);
		holder.name.setText(cb.getDisplayName());
		holder.icon.setImageUrl(cb.getPortraitUrl(), CBH21Application
				.getInstance().getImageLoader());
		switch (cb.getStatus()) {
		case 1: // registered but not yet a friend
			holder.add.setText(TO_ADD);
			holder.add.setTextColor(to_add_color);
			break;
		case 2: // not registered yet
			holder.add.setText(TO_INVITE);
			holder.add.setTextColor(to_invite_color);
			break;
		// Any other status, including 0, gets the already-added label.
		default:
			holder.add.setText(ALREADY_ADDED);
			holder.add.setTextColor(already_added_color);
			break;
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView add;
		public NetworkImageView icon;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		int index = section;
		// Out-of-range sections clamp to the last or first start: with starts [0, 2], section 5
		// returns 2.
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
		// For a position that is not a section start, binarySearch gives -(insertion point) - 1,
		// so -index - 2 is the section before it: with starts [0, 2, 5], position 3 gives -3 and
		// then section 1.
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
			holder.text.setText(mFriendsInfos.get(position).getAlpha());
		}

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// During a search every row returns 0 so one header covers all results; otherwise rows
		// whose getAlpha begins with the same char share a header.
		if (isSearch) {
			return 0L;
		} else {
			return mFriendsInfos.get(position).getAlpha().charAt(0);
		}

	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public Filter getFilter() {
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
				ArrayList<ContactBean> values;
				// Filtering runs on the Filter's worker thread, so the full list is copied under
				// mLock and scanned afterwards.
				synchronized (mLock) {
					values = new ArrayList<ContactBean>(mOldFriendsInfos);
				}

				int count = values.size();

				// Create a new array that will be the new values
				ArrayList<ContactBean> newValues = new ArrayList<ContactBean>(
						count);

				// Start looping through each item in the full list
				String prefixString = prefix.toString();
				for (int i = 0; i < count; i++) {
					ContactBean value = values.get(i);
					
					// A contact matches if its display name contains the query as typed, or else
					// if any whitespace-separated word of its sort key starts with the upper-cased
					// query: sort key "LI SI" with query "s" matches through "SI".
					if (!TextUtils.isEmpty(value.getDisplayName()) && value.getDisplayName().contains(prefixString)) {
						newValues.add(value);
					} else if (!TextUtils.isEmpty(value.getSortKey())) {
						
						String[] array = value.getSortKey()
								.split("\\s+");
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
				synchronized (mLock) {
					// An empty query ends the search and yields a copy of the full list.
					isSearch = false;
					ArrayList<ContactBean> list = new ArrayList<ContactBean>(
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
			// Runs on the UI thread; an empty result invalidates the list instead of just
			// notifying a change.
			mFriendsInfos = (ArrayList<ContactBean>) results.values;
			// Let the adapter know about the updated list
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}
	}

}
