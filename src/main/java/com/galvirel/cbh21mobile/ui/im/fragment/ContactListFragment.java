/*
 * Shows the XMPP roster as a searchable list with sticky section headers and an index sidebar, and
 * offers chat, block and delete actions on each contact. Data arrives through updateData, which
 * takes the friends map from the XMPPInterface and posts a snapshot of it to ContactListAdapter.
 * The interface comes either from bindService or from the hosting ContactsActivity, which must be
 * the host because the code casts to it. rosterChanged and onResume run the same refresh.
 * mNewsEntity is handed on to the detail and chat screens and is cleared after a chat starts, or
 * on resume when the static flag is set.
 */
package com.galvirel.cbh21mobile.ui.im.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.im.AddFriendActivity;
import com.galvirel.cbh21mobile.ui.im.ChatRoomActivity;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.ContactsDetailActvity;
import com.galvirel.cbh21mobile.ui.im.adapter.ContactListAdapter;
import com.galvirel.cbh21mobile.ui.im.dialog.MyDialog;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.RosterChangerListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;
import com.galvirel.cbh21mobile.ui.im.view.CustomEditText;
import com.galvirel.cbh21mobile.ui.im.view.KeyboardLayout;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 联系人列表页面
 */
public class ContactListFragment extends FontFragment implements RosterChangerListener,ContactsActivity.BindServiceListener,View.OnClickListener{

	/**
	 * Created in onViewCreated, so it is null before then; updateData and the search watcher check
	 * for that.
	 */
	private ContactListAdapter mAdapter;

	private StickyListHeadersListView stickyList;

	private View emptyView;

	private CustomEditText mSearch;

	/**
	 * Set by bindService or fetched from the activity in updateData, and set back to null by
	 * unBindService, so every use is guarded.
	 */
	private XMPPInterface xmppInterface;

	private Sidebar mSidebar;

	private ImageView addContacts;

	/**
	 * Static, so it is shared by all instances; setting it makes the next onResume of an instance
	 * drop its mNewsEntity.
	 */
	public static boolean setNewsEntityNull = false;

	/**
	 * Handler() binds to the looper of the thread that builds the fragment; it runs the delayed
	 * sidebar reveal and the adapter updates.
	 */
	private Handler handler = new Handler();

	/**
	 * Read from the arguments in onCreate and may be null; forwarded as the "NewsEntity" extra.
	 */
	private NewsEntity mNewsEntity;

	/**
	 * The entity is stored under the "NewsEntity" key, which onCreate reads back.
	 */
	public static ContactListFragment newInstance(NewsEntity entity){
		ContactListFragment fragment = new ContactListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("NewsEntity",entity);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("onCreate", "");
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			mNewsEntity = (NewsEntity)bundle.getSerializable("NewsEntity");
		}
	}

	/**
	 * Posted with a 1000 ms delay. Every post is preceded by removeCallbacks, so at most one
	 * reveal is pending.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			mSidebar.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout root must be a KeyboardLayout or the cast fails.
		KeyboardLayout view = (KeyboardLayout) inflater.inflate(R.layout.contacts_list_fragment, null);
		view.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {

			@Override
			public void onKeyBoardStateChange(int state) {
				// Cancels a pending reveal so a hide and then show within one second cannot bring
				// the sidebar back over the keyboard.
				handler.removeCallbacks(mRunnable);
				switch (state) {
				case KeyboardLayout.KEYBOARD_STATE_HIDE:
					// The sidebar returns only for a non-empty list with an empty search box;
					// hiding the keyboard with "ab" typed keeps it hidden.
					if (mSidebar != null && mAdapter != null && mAdapter.getCount() > 0 && mSearch != null && TextUtils.isEmpty(mSearch.getText())) {
						handler.postDelayed(mRunnable,1000);
					}
					break;

				case KeyboardLayout.KEYBOARD_STATE_SHOW:
					if(mSidebar!=null)
					{
						mSidebar.setVisibility(View.GONE);
					}
					break;

				default:
					break;
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mSearch = (CustomEditText) view.findViewById(R.id.custom);
		mSearch.setHit(R.string.im_search_hint);
		emptyView = view.findViewById(R.id.empty_layout);
		addContacts = (ImageView) view.findViewById(R.id.add_contact_iv);
		addContacts.setOnClickListener(this);
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mAdapter != null) {
					// Each keystroke re-filters the adapter with the whole current text.
					mAdapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the search restores the empty-state view and schedules the sidebar.
				// While text is present, the empty view is detached so no matches does not show
				// the empty-contacts layout.
				if (TextUtils.isEmpty(s)) {
					stickyList.setEmptyView(emptyView);
					handler.removeCallbacks(mRunnable);
					handler.postDelayed(mRunnable,1000);
				} else {
					stickyList.setEmptyView(null);
				}
				mSearch.requestFocus();
			}
		});

		stickyList = (StickyListHeadersListView) view.findViewById(R.id.list);
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.d("onItemClick", position);
				// status is fixed at -1 rather than taken from the row; userName is the local part
				// of the JID, so "alice@host/res" gives "alice".
				ContactBean cb = new ContactBean();
				cb.setUserId(mAdapter.getItem(position).userJid);
				cb.setUserName(StringUtils.parseName(mAdapter.getItem(position).userJid));
				cb.setStatus(-1);
				cb.setRemark(mAdapter.getItem(position).nickName);


				Intent intent = new Intent(getActivity(), ContactsDetailActvity.class);
				intent.putExtra(ContactBean.class.getSimpleName(), cb);
				// Unlike the chat action, this path forwards mNewsEntity without clearing it.
				intent.putExtra("NewsEntity",mNewsEntity);
				startActivity(intent);
				MyUtil.setActivityAnimation(getActivity());
			}
		});

		stickyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press so the normal item click does not fire as
				// well.
				showDialog(position);
				return true;
			}
		});

		stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
					long headerId, boolean currentlySticky) {
				Logger.d("onHeaderClick itemPosition-->" + itemPosition + ", headerId-->" + headerId,
						currentlySticky);
			}
		});

		stickyList.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {

			@Override
			public void onStickyHeaderChanged(StickyListHeadersListView l,
					View header, int itemPosition, long headerId) {
				// Relies on the list's adapter implementing SectionIndexer, or the cast throws;
				// the sidebar is moved to the section of the new sticky header.
				SectionIndexer indexer =  (SectionIndexer) stickyList.getAdapter();
				mSidebar.setPosition(indexer.getSectionForPosition(itemPosition));
			}
		});

		stickyList.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {

			@Override
			public void onStickyHeaderOffsetChanged(
					StickyListHeadersListView l, View header, int offset) {

				// View.setAlpha needs API 11. Alpha falls linearly with the offset: with a 40 px
				// header, an offset of 10 gives 0.75, and an offset of 40 gives 0.
				if (Build.VERSION.SDK_INT >= 11) {
					header.setAlpha(1 - (float)offset/header.getMeasuredHeight());
				}
			}
		});
		stickyList.setEmptyView(emptyView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setFastScrollEnabled(false);
		stickyList.setFastScrollAlwaysVisible(false);

		mSidebar = (Sidebar) view.findViewById(R.id.sidebar);
		// The adapter gets the sidebar as well as the list, so both are created before the
		// adapter.
		mAdapter = new ContactListAdapter(getActivity(), mSidebar, (short) 0);
		stickyList.setAdapter(mAdapter);
		mSidebar.setListView(stickyList);
		mSidebar.setTextView((TextView) view.findViewById(R.id.floating_header));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registers for bindService/unBindService callbacks from the host activity, which is cast
		// to ContactsActivity.
		super.onActivityCreated(savedInstanceState);
		((ContactsActivity)getActivity()).registerBindServiceListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list refreshes on every resume; the news entity is cleared after that, so the
		// refresh itself never depends on it.
		updateData();
		if(setNewsEntityNull)
		{
			mNewsEntity = null;
			setNewsEntityNull = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops roster callbacks, so the service no longer calls a destroyed fragment.
		super.onDestroy();
		if (xmppInterface != null) {
			xmppInterface.unRegisterrosterChanged(this);
		}
		((ContactsActivity)getActivity()).unRegisterBindServiceListener(this);
	}

	@Override
	public void rosterChanged() {
		Logger.d("rosterChanged", "");
		updateData();
	}

	public void updateData() {
		// Still null if the activity has no service yet; the refresh then does nothing until
		// bindService supplies one.
		if (xmppInterface == null) {
			xmppInterface = ((ContactsActivity)getActivity()).getXmppInterface();
		}
		if (xmppInterface != null && mAdapter != null) {
			// This method runs on every resume and roster change. Removing the listener before
			// adding it keeps registrations from stacking if the listener store allows duplicates.
			xmppInterface.unRegisterrosterChanged(this);
			xmppInterface.registerRosterChanged(this);
			// Copies the map values into a new read-only list, so the adapter gets a fixed
			// snapshot that later map changes do not alter.
			final List<FriendsInfo> friends = Collections.unmodifiableList(new ArrayList<FriendsInfo>(xmppInterface.getFriends().values()));

			Logger.d("updateData 联系人", friends.size());
			// Posting makes the adapter update run on the handler's thread, whichever thread
			// rosterChanged was called from.
			handler.post(new Runnable() {

				@Override
				public void run() {
					mAdapter.updateData(friends);
				}
			});
		}
	}

	@Override
	public void bindService(XMPPInterface xmppInterface) {
		// Replaces any reference fetched earlier from the activity, then refreshes with it.
		this.xmppInterface = xmppInterface;
		updateData();
	}
	@Override
	public void unBindService() {
		if (xmppInterface != null) {
			xmppInterface.unRegisterrosterChanged(this);
		}
		// After this, the next updateData asks the activity for an interface again.
		xmppInterface = null;
	}

	/**
	 * index is the long-pressed list position. The dialog's position picks the action in the order
	 * the rows are built below: 0 chat, 1 block toggle, 2 delete.
	 */
	private void showDialog(final int index){
		MyDialog dialog = new MyDialog(getActivity());
		dialog.setTitle(getString(R.string.more_setting));
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				final FriendsInfo info = mAdapter.getItem(index);
				switch (position) {
				case 0:
					Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
					intent.putExtra("jid", mAdapter.getItem(index).userJid);
					intent.putExtra("alias", mAdapter.getItem(index).nickName);
					intent.putExtra("type", 0);
					intent.putExtra("NewsEntity",mNewsEntity);
					startActivity(intent);
					MyUtil.setActivityAnimation(getActivity());
					// The news entity is used by only one chat launch.
					mNewsEntity = null;
					break;
				case 1:
					if(xmppInterface != null && xmppInterface.getDatabaseManager() != null) {
						// The flag flips in memory at once. The database row matching userJid then
						// gets the new value on a background thread, so 0 becomes 1 and is stored
						// as block=1. Without a database manager, nothing changes.
						if(info.block == 0) {
							info.block = 1;
						}else {
							info.block = 0;
						}
						CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {

							@Override
							public void run() {
								ContentValues values = new ContentValues();
								values.put("block", info.block);
								xmppInterface.getDatabaseManager().update("contact_friends", values, "userJid=? ", new String[]{info.userJid});
							}
						});
					}
					break;
				case 2:
					showDeleteConfirm(info);
					break;
				default:
					break;
				}
				// Redraws the rows after any action so a changed block state is shown.
				mAdapter.notifyDataSetChanged();
			}
		});
		FriendsInfo info = mAdapter.getItem(index);
		ArrayList<Map<String,String>> lists = new ArrayList<Map<String,String>>();
		Map<String,String> map1 = new HashMap<String, String>();
		map1.put("key",getString(R.string.person_chat));
		lists.add(map1);
		Map<String,String> map2 = new HashMap<String, String>();
		// The second row's label follows the current flag: 0 offers to block, and any other value
		// offers to unblock.
		if(info.block == 0) {
			map2.put("key",getString(R.string.block_tip));
		}else {
			map2.put("key",getString(R.string.cancel_block_tip));
		}
		lists.add(map2);
		Map<String,String> map3 = new HashMap<String, String>();
		map3.put("key",getString(R.string.delete_contact));
		lists.add(map3);
		// Each map's "key" text is bound to R.id.title in my_dialog_list_item.
		dialog.setAdapter(new SimpleAdapter(getActivity(), lists, R.layout.my_dialog_list_item, new String[]{"key"}, new int[]{R.id.title}));
		dialog.setTitle(R.string.hint);
		dialog.show();
	}

	private void showDeleteConfirm(final FriendsInfo info) {

		// The prompt names the nickname, or the JID local part when the nickname is empty.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.hint)
				.setMessage("你确定要删除"+(TextUtils.isEmpty(info.nickName)?StringUtils.parseName(info.userJid):info.nickName)+"吗?")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Connectivity is checked first. With no connection it shows the
								// network-exception toast. A missing interface or database manager
								// gives the failure toast instead of a request.
								if (!MyUtil.hasInternet(getActivity())) {
									MyUtil.toastShort(
											getActivity(),
											getActivity()
													.getResources()
													.getString(
															R.string.network_exception));
								} else if (xmppInterface != null
										&& xmppInterface.getDatabaseManager() != null) {
									deleteFriends(info.userJid);
								}else {
									MyUtil.toastShort(getActivity(),
											"删除失败");
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
	}

	private void deleteFriends(String jid) {
		// Modal and not cancelable, so the user waits until a delete callback dismisses it.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.delete_friend));
		dialog.show();

		// Uses xmppInterface without a null check; the caller has just checked it.
		xmppInterface.deleteFriends(jid, new RequestMessageListener() {

			@Override
			public void onSuccess(String result) {
				MyUtil.toastShort(getActivity(), "删除好友成功");
				dialog.dismiss();
                // Any exception thrown here is ignored, including the one raised when getActivity
                // returns null because the fragment is detached.
                try {
                    ((ContactsActivity) getActivity()).initDele();
                }catch (Exception e){}
			}

			@Override
			public void onError(String error) {
				// The error string from the callback is not shown; the user sees a fixed failure
				// message.
				MyUtil.toastShort(getActivity(), "删除失败");
				dialog.dismiss();
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Only the add-contact button is wired to this listener; other ids fall through to
		// default.
		case R.id.add_contact_iv:
			Intent intent = new Intent(getActivity(), AddFriendActivity.class);
			startActivity(intent);
			MyUtil.setActivityAnimation(getActivity());
			break;

		default:
			break;
		}

	}

}
