/*
 * Backs a chat list: it holds message rows that come from a database cursor or arrive one at a
 * time, picks one of nine row layouts from each message's JSON body and direction, and fills in
 * text, image, stock and news content. Showing a sent message whose status is 0 hands it to the
 * XMPPInterface for sending. A MyMessageCallBack then updates that row's progress or error marker,
 * or refreshes the whole list if the row now shows another message. A pid-keyed LinkedHashMap of
 * image URLs, kept in row order, feeds the full-screen image viewer. Stock rows fetch a fresh
 * quote over HTTP and write it back to the chat table.
 */
package com.galvirel.cbh21mobile.ui.im.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.im.ContactsDetailActvity;
import com.galvirel.cbh21mobile.ui.im.data.DbUtil;
import com.galvirel.cbh21mobile.ui.im.dialog.MyDialog;
import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.ImageDesc;
import com.galvirel.cbh21mobile.ui.im.entity.ImageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.ImageMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MarketMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.NewsMessage;
import com.galvirel.cbh21mobile.ui.im.entity.TextMessage;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.util.XMPPHelper;
import com.galvirel.cbh21mobile.ui.im.view.IMNetworkImageView;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsPicsActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsSpecialActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class ChatAdapter extends BaseAdapter {
	/**
	 * View type ids run from 0 to 8. getViewTypeCount returns 9, so any new constant must raise
	 * that count, or ListView recycling will hand a row the wrong layout.
	 */
	private static final int MESSAGE_TYPE_SENT_TXT = 0;
	private static final int MESSAGE_TYPE_RECV_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 3;
	private static final int MESSAGE_TYPE_SENT_NEWS = 4;
	private static final int MESSAGE_TYPE_RECV_NEWS = 5;
	private static final int MESSAGE_TYPE_SENT_MARKET = 6;
	private static final int MESSAGE_TYPE_RECV_MARKET = 7;
	private static final int MESSAGE_TYPE_SYS = 8;

	/**
	 * mTable names the chat table that updateChatMarketValue writes refreshed stock quotes into.
	 */
	private Context mContext;
	private String mTable;
	private XMPPInterface xmppInterface;
	/**
	 * Rows in display order. newMessage and updateMessage are synchronized because both replace or
	 * extend this list and urlMap together.
	 */
	private ArrayList<MessageInfo> infos = new ArrayList<MessageInfo>();
	/**
	 * Maps message pid to a full-size image path or URL, in the same order as infos. A second put
	 * for the same pid overwrites the value but keeps the key's first position, so viewer indexes
	 * stay stable.
	 */
	private LinkedHashMap<String, String> urlMap = new LinkedHashMap<String, String>();
	/**
	 * Thumbnail bounds in pixels (110 by 70 dp). They are swapped for portrait images in
	 * handleImageMessage.
	 */
	private int maxWidth, maxHeight;
	private int mColorUp = 0;
	private int mColorDown = 0;
	private int mDarkGrey = 0;
	/**
	 * A value of 0 hides sender names on received rows; any other value shows them. It is also
	 * copied into each message loaded by updateMessage.
	 */
	private int mType = 0;
	
	public ChatAdapter(Context context, String table, int type) {
		mContext = context;
		mTable = table;
		mType = type;
		maxWidth = DisplayUtil.dip2px(mContext, 110);
		maxHeight = DisplayUtil.dip2px(mContext, 70);
		mColorUp = context.getResources().getColor(R.color.up_deep);
		mColorDown = context.getResources().getColor(R.color.down_deep);
		mDarkGrey = context.getResources().getColor(R.color.dark_grey);
	}
	
	public void setXMPPInterface(XMPPInterface xmppInterface) {
		this.xmppInterface = xmppInterface;
	}
	
	/**
	 * Only affects rows loaded or bound after the call; rows already in infos keep their type
	 * field.
	 */
	public void setType(int type) {
		mType = type;
	}
	
	public void clearData() {
		infos.clear();
		urlMap.clear();
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when no XMPPInterface has been set. The offline toast is shown after the
	 * message is handed over, so the send is still attempted without a connection.
	 */
	private void sendMessage(MessageInfo m, BaseMessage body,
			MessageCallBack callBack) {
		if (xmppInterface != null) {
			xmppInterface.sendMessage(m, body, callBack);
			if (!MyUtil.hasInternet(mContext)) {
				MyUtil.toastShort(
						mContext,
						mContext.getResources().getString(
								R.string.network_exception));
			}
		}
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public int getViewTypeCount() {
		return 9;
	}

	/**
	 * Appends to the bottom and records its image URL in the same order, so a new image becomes
	 * the last page of the image viewer.
	 */
	public synchronized void newMessage(MessageInfo i) {
		infos.add(i);
		upDateImageURLs(urlMap, i);
		notifyDataSetChanged();
	}

	/**
	 * Scans from the newest row backwards, so if several rows share the jid (compared
	 * case-insensitively) and pid, only the latest is marked. Status 3 renders as the error marker
	 * through setOnState(int). If nothing matches, the list is left untouched.
	 */
	public void messageError(MessageInfo i) {
		final int len = getCount();
		for (int a = len - 1; a >= 0; a--) {
			final MessageInfo m = infos.get(a);
			if (i.jid.toLowerCase().equals(m.jid.toLowerCase())
					&& i.pid.equals(m.pid)) {
				m.status = 3;
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Sent images (direction 1) are keyed by their local file path. Received images (direction 0)
	 * are keyed by the URL of the large picture, which is parsed from the nested picUrls JSON.
	 * Non-image bodies, missing paths and parse failures add nothing, so urls can hold fewer
	 * entries than there are rows.
	 */
	private void upDateImageURLs(LinkedHashMap<String, String> urls,
			MessageInfo i) {
		BaseMessage body = JsonUtil.parseJSonObject(BaseMessage.class,
				i.message);
		if (body != null
				&& body.messageType == 1) {
			final ImageMessage iMessage = JsonUtil.parseJSonObject(
					ImageMessage.class, i.message);
			if (iMessage != null) {
				if (i.direction == 1
						&& !TextUtils.isEmpty(iMessage.localUrl)) {
					urls.put(i.pid, iMessage.localUrl);
				} else if (i.direction == 0
						&& !TextUtils.isEmpty(iMessage.picUrls)) {
					ImageInfo imageInfo = JsonUtil.parseJSonObject(
							ImageInfo.class, iMessage.picUrls);
					if (imageInfo != null) {
						ImageDesc imageDesc = JsonUtil.parseJSonObject(
								ImageDesc.class, imageInfo.pictue_large);
						if (imageDesc != null) {
							urls.put(i.pid, imageDesc.url);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the cursor from its last row to its first and adds each row in that order. When
	 * hasMore is true, the rows already shown are appended after the new ones, which puts an older
	 * page above the current list. Otherwise the list is replaced. For example, with 3 rows shown
	 * and a cursor of 2 older rows, infos becomes the 2 new rows followed by the 3 old ones. A
	 * null or empty cursor with hasMore false empties the adapter.
	 */
	public synchronized void updateMessage(Cursor cs, boolean hasMore) {
		final ArrayList<MessageInfo> msgs = new ArrayList<MessageInfo>();
		final LinkedHashMap<String, String> mUrls = new LinkedHashMap<String, String>();
		if (cs != null && cs.moveToLast()) {
			while (!cs.isBeforeFirst()) {
				MessageInfo i = DbUtil.buildEntityFromCursor(cs,
						MessageInfo.class);
				// Stamps the adapter's current type onto every loaded message.
				i.type = mType;
				msgs.add(i);
				upDateImageURLs(mUrls, i);
				cs.moveToPrevious();
			}
		}
		if (hasMore) {
			msgs.addAll(infos);
			mUrls.putAll(urlMap);
		}
		infos.clear();
		urlMap.clear();
		infos.addAll(msgs);
		urlMap.putAll(mUrls);
		notifyDataSetChanged();
	}
	
	/**
	 * Must pick the same layout family that createViewByMessage inflates for the same message, or
	 * a recycled view will lack the widgets its handler expects. A missing body or messageType 0
	 * falls back to plain text. A body with isSys 1 is a system row in either direction. Direction
	 * 1 means sent, and any other direction counts as received.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = MESSAGE_TYPE_RECV_TXT;
		final MessageInfo i = getItem(position);
		BaseMessage body = JsonUtil.parseJSonObject(BaseMessage.class,
				i.message);
		if (body != null && body.messageType != 0) {
			if (body.isSys == 1) {
				type = MESSAGE_TYPE_SYS;
			} else {
				switch (body.messageType) {
				case 1:
					if (i.direction == 1) {
						type = MESSAGE_TYPE_SENT_IMAGE;
					} else {
						type = MESSAGE_TYPE_RECV_IMAGE;
					}
					break;
				case 2:
					if (i.direction == 1) {
						type = MESSAGE_TYPE_SENT_TXT;
					} else {
						type = MESSAGE_TYPE_RECV_TXT;
					}
					break;
				case 3:
					if (i.direction == 1) {
						type = MESSAGE_TYPE_SENT_MARKET;
					} else {
						type = MESSAGE_TYPE_RECV_MARKET;
					}
					break;
				case 4:
				case 5:
				case 6:
					if (i.direction == 1) {
						type = MESSAGE_TYPE_SENT_NEWS;
					} else {
						type = MESSAGE_TYPE_RECV_NEWS;
					}
					break;
				default:
					if (i.direction == 1) {
						type = MESSAGE_TYPE_SENT_TXT;
					} else {
						type = MESSAGE_TYPE_RECV_TXT;
					}
					break;
				}
			}
		} else {
			if (i.direction == 1) {
				type = MESSAGE_TYPE_SENT_TXT;
			} else {
				type = MESSAGE_TYPE_RECV_TXT;
			}
		}
		return type;
	}

	@Override
	public MessageInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView only when it carries a ViewHolder tag. Otherwise it inflates a layout and
	 * finds only the widgets that layout family needs. That means the holder's fields depend on
	 * the message kind, so a handler must never read a widget its layout lacks.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageInfo i = getItem(position);
		ViewHolder viewHolder = null;
		BaseMessage body = JsonUtil.parseJSonObject(BaseMessage.class,
				i.message);
		if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag()) == null) {
			// 取得ViewHolder物件
			viewHolder = new ViewHolder();
			convertView = createViewByMessage(i, body);
			if (body != null && body.messageType != 0) {
				if (body.isSys == 1) {
					initViewSYS(convertView, viewHolder);
				} else {
					switch (body.messageType) {
					case 1:
						initViewImage(convertView, viewHolder);
						break;
					case 3:
						initViewMarket(convertView, viewHolder);
						break;
					case 4:
					case 5:
					case 6:
						initViewNews(convertView, viewHolder);
						break;
					default:
						initViewText(convertView, viewHolder);
						break;
					}
				}
			} else {
				initViewText(convertView, viewHolder);
			}
			convertView.setTag(viewHolder); // 設置 Tag 的物件
		}
		// A timestamp header shows on the first row, and on any row whose date equals its
		// show_time; all other rows hide it. The visibility is set every time because a recycled
		// view may carry the previous row's state.
		if (position == 0 || i.date == i.show_time) {
			viewHolder.timeLayout.setVisibility(View.VISIBLE);
			viewHolder.timestamp.setText(MyUtil.getDateDetail(new Date(i.date)));
		} else {
			viewHolder.timeLayout.setVisibility(View.GONE);
		}
		// Records which message this holder now shows. MyMessageCallBack compares against it to
		// decide whether a late send result still belongs to this row.
		viewHolder.info = i;
		// Type 2 uses the text layout and, like the default branch and a missing body, is bound by
		// handleTextMessage.
		if (body != null && body.messageType != 0) {
			if (body.isSys == 1) {
				handleTextMessageSYS(i, viewHolder);
			} else {
				// 取得显示的名称
				initIconNameAndState(i, body, viewHolder);
				switch (body.messageType) {
				case 1:
					handleImageMessage(convertView, i, viewHolder);
					break;
				case 2:
					handleTextMessage(i, viewHolder);
					break;
				case 3:
					handleMarketMessage(convertView, i, viewHolder);
					break;
				case 4:
				case 5:
				case 6:
					handleNewsMessage(convertView, i, viewHolder);
					break;
				default:
					handleTextMessage(i, viewHolder);
					break;
				}
			}
		} else {
			initIconNameAndState(i, body, viewHolder);
			handleTextMessage(i, viewHolder);
		}
		return convertView;
	}

	/**
	 * Sent rows only show the send state from status. Received rows load the avatar for the jid,
	 * choose a display name and open the contact screen when the avatar is tapped. The click
	 * listener is reset on every bind, so a recycled row never opens the previous sender.
	 */
	private void initIconNameAndState(final MessageInfo i, BaseMessage body,
			final ViewHolder viewHolder) {
		if (i.direction == 1) {
			setOnState(viewHolder, i.status);
		} else {
			viewHolder.icon.setDefaultImageResId(R.drawable.im_default_icon);
			viewHolder.icon.setErrorImageResId(R.drawable.im_default_icon);
			viewHolder.icon.setImageUrl(MyUtil.getAvatarURL(mContext, i.jid),
					CBH21Application.getInstance().getImageLoader());
			// Assumes setXMPPInterface has been called before received rows are shown, because
			// getFriends is read here without a null check.
			FriendsInfo friendsInfo = xmppInterface.getFriends().get(i.jid);
			String userName = null;
			// Name precedence: the friend's nickName, then the body's invite field, then the local
			// part of the jid (for example user@host gives user). The unknow_user string is used
			// only when there is no friend nickname and no body at all.
			if (friendsInfo != null
					&& !TextUtils.isEmpty(friendsInfo.nickName)) {
				userName = friendsInfo.nickName;
			} else if (body != null) {
				if (TextUtils.isEmpty(body.invite)) {
					userName = StringUtils.parseName(i.jid);
				} else {
					userName = body.invite;
				}
			} else {
				userName = mContext.getResources().getString(
						R.string.unknow_user);
			}
			viewHolder.userName.setText(userName);
			
			if (mType == 0) {
				viewHolder.userName.setVisibility(View.GONE);
			} else {
				viewHolder.userName.setVisibility(View.VISIBLE);
			}
			
			// The contact passed on carries status -1 and uses the name currently on screen as its
			// remark.
			viewHolder.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactBean cb = new ContactBean();
					cb.setUserId(i.jid);
					cb.setUserName(StringUtils.parseName(i.jid));
					cb.setRemark(viewHolder.userName.getText().toString());
					cb.setStatus(-1);
					Intent intent = new Intent(mContext,
							ContactsDetailActvity.class);
					intent.putExtra("ContactBean", cb);
					mContext.startActivity(intent);
					MyUtil.setActivityAnimation(mContext);
				}
			});
		}
	}
	
	/**
	 * Sent messages (direction 1) get the *_to layouts and received messages get the *_from
	 * layouts. Message type 2 and unknown types fall through to the plain chat layouts, and a
	 * system body gets chat_sys in either direction.
	 */
	private View createViewByMessage(MessageInfo i, BaseMessage body) {
		View view = null;
		if (body != null && body.messageType != 0) {
			if (body.isSys == 1) {
				view = LayoutInflater.from(mContext).inflate(R.layout.chat_sys, null);
			} else {
				switch (body.messageType) {
					case 1:
						view = i.direction == 1 ?
								LayoutInflater.from(mContext).inflate(R.layout.chat_image_to, null):
									LayoutInflater.from(mContext).inflate(R.layout.chat_image_from, null);
						break;
					case 3:
						view = i.direction == 1 ?
								LayoutInflater.from(mContext).inflate(R.layout.chat_market_to, null):
									LayoutInflater.from(mContext).inflate(R.layout.chat_market_from, null);
						break;
					case 4:
					case 5:
					case 6:
						view = i.direction == 1 ?
								LayoutInflater.from(mContext).inflate(R.layout.chat_news_to, null):
									LayoutInflater.from(mContext).inflate(R.layout.chat_news_from, null);
						break;
					default:
						view = i.direction == 1 ?
								LayoutInflater.from(mContext).inflate(R.layout.chat_to, null):
									LayoutInflater.from(mContext).inflate(R.layout.chat_from, null);
						break;
			        }
				}
			}
		else {
			view = i.direction == 1 ?
					LayoutInflater.from(mContext).inflate(R.layout.chat_to, null):
						LayoutInflater.from(mContext).inflate(R.layout.chat_from, null);
		}
	    return view;
	} 
	
	/**
	 * Shows the content field of a system message, or the raw message string when it does not
	 * parse as a TextMessage. System rows have no send state and no resend.
	 */
	private void handleTextMessageSYS(MessageInfo i, ViewHolder viewHolder) {
		TextMessage body = JsonUtil.parseJSonObject(TextMessage.class,
				i.message);
		if (body != null) {
			viewHolder.content
					.setText(XMPPHelper.convertNormalStringToSpannableString(
									mContext, body.content, true));
		} else {
			viewHolder.content
					.setText(XMPPHelper.convertNormalStringToSpannableString(
									mContext, i.message, true));
		}
	}

	/**
	 * A body that fails to parse is shown as the raw string and gets no resend listener. A sent
	 * message with status 0 is still passed on to sendMessage, with a null body in that case.
	 */
	private void handleTextMessage(MessageInfo i, ViewHolder viewHolder) {
		TextMessage body = JsonUtil.parseJSonObject(TextMessage.class,
				i.message);
		MessageCallBack callBack = new MyMessageCallBack(i, viewHolder);
		if (body != null) {
			viewHolder.content
					.setText(XMPPHelper.convertNormalStringToSpannableString(
									mContext, body.content, true));
			setErrorOnClickListener(viewHolder, i, body, callBack);
		} else {
			viewHolder.content
					.setText(XMPPHelper.convertNormalStringToSpannableString(
									mContext, i.message, true));
		}
		// Sending is driven by binding: a sent row that is still at status 0 is handed to the XMPP
		// layer when it is shown.
		if (i.direction == 1
				&& i.status == 0) {
			sendMessage(i, body, callBack);
		}
	}

	/**
	 * Sent images show the local file, scaled to fit 110 by 70 dp. Received images prefer a local
	 * path if one is stored. Otherwise they use the small picture URL from picUrls, with a
	 * placeholder bitmap sized by orientation: a 400 by 300 image gets a 110 by 70 dp box, and a
	 * 300 by 400 image gets 70 by 110 dp.
	 */
	private void handleImageMessage(View view, final MessageInfo i,
			final ViewHolder viewHolder) {
		final ImageMessage body = JsonUtil.parseJSonObject(ImageMessage.class,
				i.message);
		MessageCallBack callBack = new MyMessageCallBack(i, viewHolder);
		if (i.direction == 1) {
			((IMNetworkImageView) viewHolder.image).setDefaultPath(
					body.localUrl, maxWidth, maxHeight,
					ScalingUtilities.ScalingLogic.FIT);
			setErrorOnClickListener(viewHolder, i, body, callBack);
			if (i.status == 0) {
				sendMessage(i, body, callBack);
			}
		} else if (i.direction == 0) {
			Logger.d("ImageMessage 收到的", body);
			if (!TextUtils.isEmpty(body.localUrl)) {
				((IMNetworkImageView) viewHolder.image).setDefaultPath(
						body.localUrl, maxWidth, maxHeight,
						ScalingUtilities.ScalingLogic.FIT);
			} else {
				ImageInfo imageInfo = JsonUtil.parseJSonObject(ImageInfo.class,
						body.picUrls);
				Logger.d("imageInfo", imageInfo);
				((IMNetworkImageView) viewHolder.image)
						.setDefaultImageResId(R.drawable.newslist_item__tuji_defautl);
				((IMNetworkImageView) viewHolder.image)
						.setErrorImageResId(R.drawable.image_error);
				if (imageInfo != null) {
					ImageDesc imageDesc = JsonUtil.parseJSonObject(
							ImageDesc.class, imageInfo.pictue_small);
					if (imageDesc != null
							&& !TextUtils.isEmpty(imageDesc.url)) {
						Logger.d("imageDesc", imageDesc.toString());
						if (imageDesc.width > imageDesc.height) {
							((IMNetworkImageView) viewHolder.image)
									.setDefaultBitmap(maxWidth, maxHeight);
						} else {
							((IMNetworkImageView) viewHolder.image)
									.setDefaultBitmap(maxHeight, maxWidth);
						}
						((IMNetworkImageView) viewHolder.image).setImageUrl(
								imageDesc.url,
								CBH21Application.getInstance()
										.getImageLoader(), callBack);
					}
				} else {
					((IMNetworkImageView) viewHolder.image).setImageUrl("",
							CBH21Application.getInstance().getImageLoader(),
							callBack);
				}
			}
		}
		// Tapping an image that loaded opens the gallery at this message's position in urlMap. For
		// example, with pids a, b and c mapped, tapping b sends redirectID 1 and all three URLs.
		// If the pid is not in the map, the index stays 0. Tapping a failed image retries the load
		// instead.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((IMNetworkImageView) viewHolder.image).getStatus() != IMNetworkImageView.Status.ERROR) {
					Intent intent = new Intent(mContext, NewsPicsActivity.class);
					Iterator<String> iterator = urlMap.keySet().iterator();
					int j = 0, currentCount = 0;
					final String[] strs = new String[urlMap.size()];
					while (iterator.hasNext()) {
						final String temp = iterator.next();
						if (temp.equals(i.pid)) {
							currentCount = j;
						}
						strs[j] = urlMap.get(temp);
						j++;
					}
					intent.putExtra("redirectID", currentCount);
					intent.putExtra("image_urls", strs);
					intent.putExtra("redirectType", 1);
					mContext.startActivity(intent);
					MyUtil.setActivityAnimation(mContext);
				} else {
					((IMNetworkImageView) viewHolder.image).reloadImage();
				}
			}
		});
	}

	/**
	 * The stock quote request is started through the ViewHolder on every bind. setMarketMessage
	 * skips it when this holder already has the same body with a request that has not failed.
	 */
	private void handleMarketMessage(View view, final MessageInfo i,
			final ViewHolder viewHolder) {
		Logger.d("handleMarketMessage", "handleMarketMessage");
		final MarketMessage body = JsonUtil.parseJSonObject(
				MarketMessage.class, i.message);
		Logger.d("MarketMessage", body);
		MessageCallBack callBack = new MyMessageCallBack(i, viewHolder);
		if (i.direction == 1) {
			if (i.status == 0) {
				sendMessage(i, body, callBack);
			}
			setErrorOnClickListener(viewHolder, i, body, callBack);
		}

		viewHolder.setMarketMessage(body);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// KType must be a numeric string, because it is parsed as an int for the stock
				// detail screen. A single-entry list is passed with position 0.
				StockDetailsInfo stockDetailsInfo = new StockDetailsInfo();
				stockDetailsInfo.marketId = body.KId;
				stockDetailsInfo.type = Integer.parseInt(body.KType);
				final ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
				tables.add(stockDetailsInfo);
				Intent in = new Intent(mContext, OptionalDetailActivity.class);
				in.putExtra("market", tables);
				in.putExtra("position", 0);
				mContext.startActivity(in);
				MyUtil.setActivityAnimation(mContext);
			}
		});
	}

	/**
	 * The title shows the body's content field and the second line shows its description. The
	 * picture URL is loaded only when it is not empty; otherwise the common default image stays.
	 */
	private void handleNewsMessage(View view, final MessageInfo i,
			final ViewHolder viewHolder) {
		final NewsMessage body = JsonUtil.parseJSonObject(NewsMessage.class,
				i.message);
		((NetworkImageView) viewHolder.image)
				.setDefaultImageResId(R.drawable.newslist_item__common_defautl);
		if (body.picUrl != null && !TextUtils.isEmpty(body.picUrl)) {
			((NetworkImageView) viewHolder.image).setImageUrl(body.picUrl,
					CBH21Application.getInstance().getImageLoader());
		}
		MessageCallBack callBack = new MyMessageCallBack(i, viewHolder);
		viewHolder.title.setText(body.content);
		viewHolder.content.setText(body.description);
		if (i.direction == 1) {
			setErrorOnClickListener(viewHolder, i, body, callBack);
			if (i.status == 0) {
				sendMessage(i, body, callBack);
			}
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message type 4 opens an article, 5 a special-topic page and 6 the picture pager.
				// All three reuse articleId as the id field that matches the type, and any other
				// value opens an article.
				final Intent intent = new Intent();
				final NewsEntity news = new NewsEntity();
				int type = Integer.valueOf(body.messageType);
				switch (type) {
				case 4:
					intent.setClass(mContext, NewsDetailActivity.class);
					news.setArticleId(body.articleId);
					break;
				case 5:
					intent.setClass(mContext, NewsSpecialActivity.class);
					news.setSpecialId(body.articleId);
					break;
				case 6:
					intent.setClass(mContext, ImagePagerActivity.class);
					news.setPicsId(body.articleId);
					break;
				default:
					intent.setClass(mContext, NewsDetailActivity.class);
					news.setArticleId(body.articleId);
					break;
				}
				news.setProgramId(body.programId);
				intent.putExtra("redirectType", 1);
				intent.putExtra("NewsEntity", news);
				mContext.startActivity(intent);
				MyUtil.setActivityAnimation(mContext);
			}
		});
	}

	/**
	 * State selects which send indicator a row shows; RequestStatus tracks a row's stock quote
	 * request.
	 */
	enum State {
		PROGRESS, ERROR, SUCCESS
	}

	enum RequestStatus {
		SUCCEED, FAILURE, ING
	}

	/**
	 * Bound to one message and the holder it was first shown in. Send callbacks may arrive after
	 * the ListView has recycled that holder for a different message. In that case it refreshes the
	 * whole list on the UI thread instead of touching the holder, and the message's own row
	 * redraws its state from status.
	 */
	class MyMessageCallBack implements MessageCallBack {
		private ViewHolder mViewHolder;
		private MessageInfo mInfo;

		public MyMessageCallBack(MessageInfo i, ViewHolder viewHolder) {
			mViewHolder = viewHolder;
			mInfo = i;
		}

		@Override
		public void onSuccess() {
			if (mInfo.equals(mViewHolder.info)) {
				setOnState(mViewHolder, State.SUCCESS);
				Logger.d("onSuccess", "");
			} else {
				CBH21Application.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onProgress(final int progress) {
			if (mInfo.equals(mViewHolder.info)) {
				setOnState(mViewHolder, State.PROGRESS);
				Logger.d("onProgress", progress);
			} else {
				CBH21Application.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onError() {
			if (mInfo.equals(mViewHolder.info)) {
				setOnState(mViewHolder, State.ERROR);
				Logger.d("onError", "");
			} else {
				CBH21Application.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Holds the widgets of one row plus per-row request state. The row's message is in info, and a
	 * stock row keeps its quote request in mRequest and its last body in mBody. These survive
	 * recycling, which is why setMarketMessage cancels or reuses the pending request.
	 */
	public class ViewHolder {
		View timeLayout;
		TextView timestamp;
		TextView content;
		ProgressBar progress;
		ImageButton error;
		ImageView image;
		TextView title;
		TextView change;
		TextView newest_value;
		TextView id;
		NetworkImageView icon;
		MessageInfo info;
		MarketMessage mBody;
		TextView userName;

		BasePostRequest mRequest;

		RequestStatus succeed = RequestStatus.FAILURE;

		/**
		 * A null body cancels any pending request and forgets the cached body, so no late response
		 * can write into a row that now shows something else. Otherwise the row shows the name, id
		 * and a loading label, and then posts marketId and type to the stock endpoint. Any earlier
		 * request is cancelled first unless it is for an equal body and has not failed.
		 */
		void setMarketMessage(final MarketMessage body) {
			Logger.d("body", body);
			if (body == null) {
				if (mRequest != null) {
					mRequest.cancel();
					mRequest = null;
				}
				if (mBody != null) {
					mBody = null;
				}
			} else {
				if (mRequest != null) {
					if (body.equals(mBody) && succeed != RequestStatus.FAILURE) {
						Logger.d("不请求股票信息", "");
						return;
					} else {
						mRequest.cancel();
						mRequest = null;
					}
				}
				Logger.d("加载股票信息", "");
				succeed = RequestStatus.FAILURE;
				mBody = body;
				StringBuffer sb = new StringBuffer("(");
				sb.append(body.KId).append(")");
				newest_value.setVisibility(View.GONE);
				id.setText(sb.toString());
				title.setText(body.KName);
				change.setTextColor(mDarkGrey);
				change.setText(R.string.request_stock);
				mRequest = new BasePostRequest(mContext,
						"http://api.newsapp.example/api.php?m=stockInformation/stockInformation.smpauth",
						new Listener<String>() {
							@Override
							public void onResponse(String response) {
								// The response counts as success only when errno is "0", data is
								// not empty and data parses as stock details. The quote is then
								// copied into mBody, serialized back into the row's message and
								// saved to the database, so the last known values survive a
								// reload.
								BaseResult baseResult = JsonUtil.parseJson(
										response, BaseResult.class);
								Logger.d("response", baseResult);
								if (baseResult == null
										|| !"0".equals(baseResult.errno)
										|| TextUtils.isEmpty(baseResult.data)) {
									requestError();
								} else {
									StockDetailsInfo stockDetailsInfo = JsonUtil
											.parseJson(baseResult.data,
													StockDetailsInfo.class);
									Logger.d("stockDetailsInfo",
											stockDetailsInfo);
									if (stockDetailsInfo == null) {
										requestError();
									} else {
										succeed = RequestStatus.SUCCEED;
										newest_value.setVisibility(View.VISIBLE);
										mBody.KName = stockDetailsInfo.marketName;
										mBody.changeRate = stockDetailsInfo.changeRate;
										mBody.changeValue = stockDetailsInfo.changeValue;
										mBody.newestValue = stockDetailsInfo.newestValue;
										info.message = mBody.buildJsonLocal()
												.toString();
										setMarketValue();
										updateChatMarketValue(info);
									}
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Logger.d("VolleyError", error);
								requestError();
							}
						});
				Map<String, String> map = new HashMap<String, String>();
				map.put("marketId", body.KId);
				map.put("type", body.KType);
				mRequest.setParams(map);
				CBH21Application.getInstance().getRequestQueue().add(mRequest);
			}
		}

		/**
		 * Falls back to the last cached quote when all three values are present, so a failed
		 * refresh still shows numbers. Otherwise it shows the request_error label and hides the
		 * price.
		 */
		void requestError() {
			succeed = RequestStatus.FAILURE;
			if (mBody != null
					&& !TextUtils.isEmpty(mBody.changeRate)
					&& !TextUtils.isEmpty(mBody.changeValue)
					&& !TextUtils.isEmpty(mBody.newestValue)) {
				setMarketValue();
			} else {
				change.setTextColor(mDarkGrey);
				change.setText(R.string.request_error);
				newest_value.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds the change line from the rate, two spaces and the change value. A positive change
		 * uses the up colour with a plus sign, for example rate 1.2% and value 0.05 give "1.2%
		 * +0.05". Zero or negative changes use the down colour with the value as stored, for
		 * example "1.2%  -0.05".
		 */
		void setMarketValue() {
			newest_value.setVisibility(View.VISIBLE);
			title.setText(mBody.KName);

			StringBuffer sb = new StringBuffer("(");
			sb.append(mBody.KId).append(")");
			id.setText(sb.toString());

			newest_value.setText(mBody.newestValue);
			sb.setLength(0);
			sb.append(mBody.changeRate);
			if (MyUtil.compareDecimal(mBody.changeValue, "0") > 0) {
				change.setTextColor(mColorUp);
				newest_value.setTextColor(mColorUp);
				sb.append("  +");
			} else {
				change.setTextColor(mColorDown);
				newest_value.setTextColor(mColorDown);
				sb.append("  ");
			}
			sb.append(mBody.changeValue);
			change.setText(sb.toString());
		}

		/**
		 * Runs on a background thread and rewrites only the message column of this chat's row in
		 * mTable. It does nothing when the XMPP interface or its database manager is missing.
		 */
		void updateChatMarketValue(final MessageInfo messageInfo) {
			if (xmppInterface != null
					&& xmppInterface.getDatabaseManager() != null) {
				CBH21Application.getInstance().runOnBackgroundThread(
						new Runnable() {
							@Override
							public void run() {
								ContentValues values = new ContentValues();
								values.put("message",
										messageInfo.message);
								xmppInterface.getDatabaseManager().updateChat(
										mTable, messageInfo, values);
							}
						});
			}
		}
	}

	/**
	 * Every non-system layout is expected to have icon, progress, error and username views in
	 * addition to the timestamp and content views found by initViewSYS.
	 */
	private void initViewText(View view, ViewHolder viewHolder) {
		initViewSYS(view, viewHolder);
		viewHolder.icon = (NetworkImageView) view.findViewById(R.id.icon);
		viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);
		viewHolder.error = (ImageButton) view.findViewById(R.id.error);
		viewHolder.userName = (TextView) view.findViewById(R.id.username);
	}

	private void initViewSYS(View view, ViewHolder viewHolder) {
		viewHolder.timestamp = (TextView) view.findViewById(R.id.timestamp);
		viewHolder.timeLayout = view.findViewById(R.id.timelayout);
		viewHolder.content = (TextView) view.findViewById(R.id.content);
	}

	/**
	 * News rows cast image to NetworkImageView, market rows leave it a plain ImageView, and image
	 * rows cast it to IMNetworkImageView. The handlers cast to the same types.
	 */
	private void initViewNews(View view, ViewHolder viewHolder) {
		initViewText(view, viewHolder);
		viewHolder.image = (NetworkImageView) view.findViewById(R.id.image);
		viewHolder.title = (TextView) view.findViewById(R.id.title);
	}

	private void initViewMarket(View view, ViewHolder viewHolder) {
		initViewText(view, viewHolder);
		viewHolder.change = (TextView) view.findViewById(R.id.change);
		viewHolder.newest_value = (TextView) view
				.findViewById(R.id.newest_value);
		viewHolder.id = (TextView) view.findViewById(R.id.market_id);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.title = (TextView) view.findViewById(R.id.title);
	}

	private void initViewImage(View view, ViewHolder viewHolder) {
		initViewText(view, viewHolder);
		viewHolder.image = (IMNetworkImageView) view.findViewById(R.id.image);
	}

	/**
	 * Posts to the UI thread, so send callbacks can call it from any thread. A null holder is
	 * ignored. SUCCESS and any other state hide both the progress and error views.
	 */
	private void setOnState(final ViewHolder viewHolder, final State state) {
		if (viewHolder != null) {
			CBH21Application.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (state) {
					case PROGRESS:
						viewHolder.progress.setVisibility(View.VISIBLE);
						viewHolder.error.setVisibility(View.GONE);
						break;
					case ERROR:
						viewHolder.progress.setVisibility(View.GONE);
						viewHolder.error.setVisibility(View.VISIBLE);
						break;
					default:
						viewHolder.progress.setVisibility(View.GONE);
						viewHolder.error.setVisibility(View.GONE);
						break;
					}
				}
			});
		}
	}

	private void setErrorOnClickListener(final ViewHolder viewHolder,
			final MessageInfo message, final BaseMessage body,
			final MessageCallBack callBack) {
		viewHolder.error.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showErrorDialog(message, body, callBack);
			}
		});
	}

	/**
	 * The dialog has a single resend entry; clicking it sends the same message and body again with
	 * the row's original callback.
	 */
	private void showErrorDialog(final MessageInfo message,
			final BaseMessage body, final MessageCallBack callBack) {
		final MyDialog dialog = new MyDialog(mContext);
		dialog.setTitle(mContext.getString(R.string.more_setting));
		dialog.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				sendMessage(message, body, callBack);
			}
		});
		final ArrayList<Map<String, String>> lists = new ArrayList<Map<String, String>>();
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("key", mContext.getString(R.string.repeat_send));
		lists.add(map1);
		dialog.setAdapter(new SimpleAdapter(mContext, lists,
				R.layout.my_dialog_list_item, new String[] { "key" },
				new int[] { R.id.title }));
		dialog.show();
	}

	/**
	 * Maps a stored status to an indicator: -1 and 0 show progress, 3 shows the error button, and
	 * every other value is shown as sent.
	 */
	private void setOnState(final ViewHolder viewHolder, final int status) {
		switch (status) {
		case -1:
		case 0:
			setOnState(viewHolder, State.PROGRESS);
			break;
		case 3:
			setOnState(viewHolder, State.ERROR);
			break;
		default:
			setOnState(viewHolder, State.SUCCESS);
			break;
		}
	}
}
