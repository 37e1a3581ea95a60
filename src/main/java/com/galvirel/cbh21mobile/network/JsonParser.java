/*
 * Turns server JSON into the app's entity objects: news and special-column feeds, push news and
 * market messages, picture lists, stock K-lines, intraday time charts, trade details, analyst
 * reports, stock profile data, matched contacts, version updates and app listings. Methods that
 * take a raw string build the JSONObject themselves and print and swallow parse errors; many also
 * require errno "0" before filling anything, and otherwise return a blank entity, an empty list or
 * null. Field reads go through optString and the private parseInt, parseFloat, parseLong and
 * parseDouble helpers, so absent or malformed values become empty strings or zero instead of
 * exceptions. The push and special-column parsers build flat lists that mix String header labels
 * with entities, and a TreeSet records the index of each header. Apart from the contacts map read
 * from the application instance, the methods touch no shared state.
 */
package com.galvirel.cbh21mobile.network;

import android.content.Context;
import android.text.TextUtils;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.entity.UpdateVersion;
import com.galvirel.cbh21mobile.ui.common.entity.AppsInfo;
import com.galvirel.cbh21mobile.ui.common.entity.AppsInfoData;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicturesEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.MessageEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.SpecialEntity;
import com.galvirel.cbh21mobile.ui.zixuan.entity.AnalystReport;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimePoint;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TransactionDetail;
import com.galvirel.cbh21mobile.ui.zixuan.indexcalculate.KLineMAClass;
import com.galvirel.cbh21mobile.ui.zixuan.indexcalculate.VOLMAClass;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	static final String tag = "JsonParser-->";

	// 示例图片地址列表
	public static String[] urls = {
			"http://www.ewallpapers.eu/w_show/beauty-of-nature-1280-720-4023.jpg",
			"http://www.spbwp.com/wp-content/wallpaper/samsung%20/galaxy-s4/1080x1920-galaxy-s4-100.jpg",
			"http://www.ewallpapers.eu/w_show/nature-green-heaven-1280-720-7072.jpg",
			"http://www.ewallpapers.eu/w_show/the-blue-nature-1280-720-7197.jpg",
			"http://pic1.bbzhi.com/fengjingbizhi/thebestofnaturegaoqingxiziranfengguangsheying/nature_beauty_of_nature_1920x1200_6653_14.jpg",
			"http://foundwalls.com/wallpapers/2012/12/Art-fantasy-beauty-720x1280.jpg",
			"http://www.wallsave.com/wallpapers/1280x720/beauty-cosmetic/85405/beauty-cosmetic-fashion-us-com-85405.jpg",
			"http://a.hiphotos.baidu.com/pic/w%3D230/sign=f71ba7639c16fdfad86cc1ed848e8cea/241f95cad1c8a78699e316466609c93d71cf50a8.jpg",
			"http://b.hiphotos.baidu.com/pic/w%3D230/sign=639f5a60a9d3fd1f3609a539004f25ce/b7fd5266d01609244a0c6b55d50735fae6cd3457.jpg",
			"http://c.hiphotos.baidu.com/pic/w%3D230/sign=59a8fcd9f91986184147e8877aec2e69/3c6d55fbb2fb4316879103c221a4462308f7d3f8.jpg",
			"http://d.hiphotos.baidu.com/pic/w%3D230/sign=bb37f35dbd315c6043956cecbdb0cbe6/d000baa1cd11728b1cd9d36ac9fcc3cec2fd2c85.jpg",
			"http://e.hiphotos.baidu.com/pic/w%3D230/sign=dc101ae5bba1cd1105b675238910c8b0/d01373f082025aaf80c3801efaedab64024f1a75.jpg",
			"http://f.hiphotos.baidu.com/pic/w%3D230/sign=4e07a985fd039245a1b5e60cb795a4a8/024f78f0f736afc3f4f8602db219ebc4b6451285.jpg",
			"http://b.hiphotos.baidu.com/pic/w%3D230/sign=639f5a60a9d3fd1f3609a539004f25ce/b7fd5266d01609244a0c6b55d50735fae6cd3457.jpg", };

	// 解析信息流列表
	public static ArrayList<NewsEntity> parserNewsListJSON(JSONObject data) {
		// Returns null rather than an empty list when newsList is absent or has no entries, so
		// callers must treat null as "no items". Each entry copies the same fields as
		// parseNewsEntity except pushId.
		ArrayList<NewsEntity> newsEntityList = new ArrayList<NewsEntity>();
		JSONArray newsJsonList = data.optJSONArray("newsList");
		if (newsJsonList == null || newsJsonList.length() == 0) {
			newsEntityList = null;
		} else {
			int size = newsJsonList.length();
			for (int i = 0; i < size; i++) {
				NewsEntity newsEntity = new NewsEntity();
				JSONObject obj = newsJsonList.optJSONObject(i);
				newsEntity.setArticleId(obj.optString("articleId"));
				newsEntity.setPicsId(obj.optString("picsId"));
				newsEntity.setSpecialId(obj.optString("specialId"));
				newsEntity.setVideoId(obj.optString("videoId"));
				newsEntity.setAdId(obj.optString("adId"));
				newsEntity.setPicUrls(obj.optString("picUrls"));// 缩略图
				newsEntity.setTitle(obj.optString("title"));
				newsEntity.setDesc(obj.optString("desc"));
				newsEntity.setFollowNum(obj.optString("followNum"));
				newsEntity.setAdUrl(obj.optString("adUrl"));
				newsEntity.setVideoUrl(obj.optString("videoUrl"));
				newsEntity.setOrder(obj.optString("order"));
				newsEntity.setAddtime(obj.optString("addtime"));
				newsEntity.setType(obj.optString("type"));
				newsEntity.setProgramId(obj.optString("programId"));

				newsEntityList.add(newsEntity);
			}
		}
		return newsEntityList;
	}

	// 解析文章对应id文章信息详情页
	public static NewsEntity parseNewsEntityWrap(JSONObject jsonObj) {
		// Falls back to a blank entity when the response has no data object, so the result is
		// never null.
		NewsEntity newsEntity = new NewsEntity();
		JSONObject obj = jsonObj.optJSONObject("data");
		if (obj != null) {
			newsEntity = parseNewsEntity(obj);
		}
		return newsEntity;
	}

	public static NewsEntity parseNewsEntity(JSONObject obj) {
		// A null object yields an entity whose fields were never set; absent keys become empty
		// strings through optString. Unlike the list parser, this also reads pushId, and it is the
		// parser used for push-news entries.
		NewsEntity newsEntity = new NewsEntity();
		if (obj != null) {
			newsEntity.setArticleId(obj.optString("articleId"));
			newsEntity.setPicsId(obj.optString("picsId"));
			newsEntity.setSpecialId(obj.optString("specialId"));
			newsEntity.setVideoId(obj.optString("videoId"));
			newsEntity.setAdId(obj.optString("adId"));
			newsEntity.setPicUrls(obj.optString("picUrls"));// 缩略图
			newsEntity.setTitle(obj.optString("title"));
			newsEntity.setDesc(obj.optString("desc"));
			newsEntity.setFollowNum(obj.optString("followNum"));
			newsEntity.setAdUrl(obj.optString("adUrl"));
			newsEntity.setVideoUrl(obj.optString("videoUrl"));
			newsEntity.setOrder(obj.optString("order"));
			newsEntity.setAddtime(obj.optString("addtime"));
			newsEntity.setType(obj.optString("type"));
			newsEntity.setProgramId(obj.optString("programId"));
			newsEntity.setPushId(obj.optString("pushId"));
		}
		return newsEntity;
	}

	// 解析广告信息详情
	public static AdvEntity parseAdvDetailEntity(JSONObject obj) {
		AdvEntity adv = new AdvEntity();
		if (obj != null) {
			// The server keys adId and adTitle are stored in the entity's advId and advName
			// fields.
			adv.setAdvId(obj.optString("adId"));
			adv.setSharePic(obj.optString("sharePic"));
			adv.setAdvName(obj.optString("adTitle"));
			adv.setAdvUrl(obj.optString("adUrl"));
			adv.setType(obj.optString("type"));
		}
		return adv;
	}

	// 解析短消息实体
	public static MessageEntity parseMessageEntity(JSONObject obj) {
		MessageEntity me = new MessageEntity();
		if (obj != null) {
			me.setMessageId(obj.optString("id"));
			// type arrives as a string and goes through parseInt, so a missing or non-numeric type
			// becomes 0.
			me.setMessageType(parseInt(obj.optString("type")));
			me.setTitle(obj.optString("title"));
			me.setDate(obj.optString("date"));
			me.setTime(obj.optString("time"));
			me.setMarketId(obj.optString("marketId"));
			me.setMarketName(obj.optString("marketName"));
			me.setMarketType(obj.optString("marketType"));
			me.setNewsId(obj.optString("newsId"));
			me.setProgramId(obj.optString("programId"));
		}
		return me;
	}

	// 专栏列表
	public static PushNewsEnity parseSpecialList(JSONObject obj, String programId) {
		// Produces one flat list for the whole response: each non-empty group contributes its
		// groupName as a String header, followed by its SpecialEntity items, and the header's
		// index is added to the separator set.
		PushNewsEnity pushNewsEnity = new PushNewsEnity();
		ArrayList<Object> list = new ArrayList<Object>();
		TreeSet<Integer> seperators = new TreeSet<Integer>();
		JSONArray array = obj.optJSONArray("list");
		// Callers must pass an object that carries a list array.
		int arrayLength = array.length();
		for (int i = 0; i < arrayLength; i++) {
			JSONObject group = array.optJSONObject(i);
			JSONArray contentArray = group.optJSONArray("content");
			Integer seperatorPos = 0;
			// A group with no content adds neither a header nor a separator. Example: group A with
			// 2 items and group B with 3 give [A, a1, a2, B, b1, b2, b3] and separators {0, 3}.
			if (contentArray != null && contentArray.length() > 0) {
				seperatorPos = list.size();
				seperators.add(seperatorPos);
				list.add(group.optString("groupName"));

				for (int j = 0; j < contentArray.length(); j++) {
					JSONObject specialObj = contentArray.optJSONObject(j);
					// Every entry is tagged with the caller's programId rather than a value from
					// its own JSON.
					SpecialEntity ne = parserSpecialEntity(specialObj,programId);
					list.add(ne);
				}
			}
		}
		pushNewsEnity.setContents(list);
		pushNewsEnity.setSeperators(seperators);
		return pushNewsEnity;
	}

	public static SpecialEntity parserSpecialEntity(JSONObject specialObj, String programId) {
		SpecialEntity entity = new SpecialEntity();
		entity.setPicsId(specialObj.optString("picsId"));
		entity.setType(specialObj.optString("type"));
		entity.setTitle(specialObj.optString("title"));
		entity.setDesc(specialObj.optString("desc"));
		entity.setFollowNum(specialObj.optString("followNum"));
		entity.setAddtime(specialObj.optString("addtime"));
		entity.setPicUrls(specialObj.optString("picUrls"));
		entity.setArticleId(specialObj.optString("articleId"));
		entity.setSharePic(specialObj.optString("sharePic"));
		entity.setSpecialUrl(specialObj.optString("specialUrl"));
		entity.setProgramId(programId);
		// specialType is "0" when the entry has no picsId and "1" when it has one. optString
		// returns "" for a missing key, so a missing picsId gives "0".
		if (entity.getPicsId().equals("") || entity.getPicsId() == null) {
			entity.setSpecialType("0");
		} else {
			entity.setSpecialType("1");
		}
		return entity;
	}

	// push消息列表
	public static PushNewsEnity parsePushNewList(JSONObject obj, PushNewsEnity parent) {
		// Builds a new page from todayList, yesterdayList and previousList, always in that order.
		// The parent's contents are only read here and are never modified; the returned object
		// holds just this page.
		PushNewsEnity pne = new PushNewsEnity();
		ArrayList<Object> parentContents = parent.getContents();
		ArrayList<Object> contents = new ArrayList<Object>();
		TreeSet<Integer> seperators = new TreeSet<Integer>();
		JSONObject data = obj.optJSONObject("data");
		int seperatorPos = 0;
		if (data != null) {
			// 今天
			JSONArray todayList = data.optJSONArray("todayList");
			if (todayList != null && todayList.length() > 0) {
				// A day header is added only when the parent does not already contain that label,
				// so a later page appended to the parent does not repeat the header. Separator
				// indices count positions within this page only. Example: the parent already has
				// 今天, and the page has 2 today items and 1 yesterday item, which gives [n1, n2,
				// 昨天, n3] and separators {2}.
				if (!parentContents.contains("今天")) {
					seperatorPos = contents.size();
					seperators.add(seperatorPos);
					contents.add("今天");
				}

				for (int i = 0; i < todayList.length(); i++) {
					JSONObject jsonObj = todayList.optJSONObject(i);
					NewsEntity ne = parseNewsEntity(jsonObj);
					contents.add(ne);
				}
			}

			// 昨天
			JSONArray yesterdayList = data.optJSONArray("yesterdayList");
			if (yesterdayList != null && yesterdayList.length() > 0) {
				if (!parentContents.contains("昨天")) {
					seperatorPos = contents.size();
					seperators.add(seperatorPos);
					contents.add("昨天");
				}

				for (int i = 0; i < yesterdayList.length(); i++) {
					JSONObject jsonObj = yesterdayList.optJSONObject(i);
					NewsEntity ne = parseNewsEntity(jsonObj);
					contents.add(ne);
				}
			}

			// 以往
			JSONArray previousList = data.optJSONArray("previousList");
			if (previousList != null && previousList.length() > 0) {
				if (!parentContents.contains("以往")) {
					seperatorPos = contents.size();
					seperators.add(seperatorPos);
					contents.add("以往");
				}

				for (int i = 0; i < previousList.length(); i++) {
					JSONObject jsonObj = previousList.optJSONObject(i);
					NewsEntity ne = parseNewsEntity(jsonObj);
					contents.add(ne);
				}
			}
		}

		pne.setContents(contents);
		pne.setSeperators(seperators);

		return pne;
	}

	// push行情
	public static PushNewsEnity parsePushMarketList(JSONObject obj,
			PushNewsEnity pne) {
		// Unlike parsePushNewList, this appends into the passed object's existing contents and
		// separators in place and returns that same object, so repeated page loads accumulate in
		// one list.
		ArrayList<Object> contents = pne.getContents();
		TreeSet<Integer> seperators = pne.getSeperators();

		JSONObject data = obj.optJSONObject("data");
		if (data != null) {
			// pageCount is replaced on every call and becomes 0 when it is missing.
			pne.setPageCount(parseInt(data.optString("pageCount")));
			JSONArray list = data.optJSONArray("list");
			if (list != null && list.length() > 0) {

				for (int i = 0; i < list.length(); i++) {
					JSONObject jsonObj = list.optJSONObject(i);
					MessageEntity me = parseMessageEntity(jsonObj);
					String date = me.getDate();
					// A date header is inserted the first time a date appears anywhere in the
					// accumulated list, and its index is size − 1 after the add. Messages with an
					// empty date get no header. Example: with [d1, m1], an m2 on d1 gives [d1, m1,
					// m2]; an m3 on d2 then gives [d1, m1, m2, d2, m3], and 3 joins the separator
					// set.
					if (!TextUtils.isEmpty(date) && !contents.contains(date)) {
						contents.add(date);
						seperators.add(contents.size() - 1);
					}
					contents.add(me);
				}
			}
		}
		return pne;
	}

	/**
	 * 图片列表信息
	 */
	public static ArrayList<PicturesEntity> parserPicturesListJSON(
			JSONObject data, String programId) {
		// Returns null, not an empty list, when picsList is absent or empty. Every entry takes the
		// caller's programId.
		ArrayList<PicturesEntity> picturesEntityList = new ArrayList<PicturesEntity>();
		JSONArray jsonList = data.optJSONArray("picsList");
		if (jsonList == null || jsonList.length() == 0) {
			picturesEntityList = null;
		} else {
			int size = jsonList.length();
			for (int i = 0; i < size; i++) {
				PicturesEntity entity = new PicturesEntity();
				JSONObject obj = jsonList.optJSONObject(i);
				entity.setAddtime(obj.optString("addtime"));
				entity.setOrder(obj.optString("order"));
				entity.setFollowNum(obj.optString("followNum"));
				entity.setType(obj.optString("type"));
				entity.setPicsId(obj.optString("picsId"));
				entity.setPicUrls(obj.optString("picUrls"));
				entity.setTitle(obj.optString("title"));
				entity.setProgramId(programId);

				picturesEntityList.add(entity);
			}
		}
		return picturesEntityList;
	}

	/**
	 * 图片详情
	 */
	public static PicsDetailEntity parserPicturesDetailJSON(JSONObject data) {
		PicsDetailEntity entity = new PicsDetailEntity();
		entity.setAddtime(data.optString("addtime"));
		entity.setTitle(data.optString("title"));
		entity.setProgramId(data.optString("programId"));
		entity.setPicsId(data.optString("picsId"));
		entity.setFollowNum(data.optString("followNum"));
		// The related-picture and picture arrays are kept as their JSON text, not parsed into
		// objects.
		entity.setRcPicsList(data.optJSONArray("rcPicsList").toString());
		entity.setPicsList(data.optJSONArray("picsList").toString());
		entity.setShareUrl(data.optString("shareUrl").toString());
		entity.setSharePic(data.optString("sharePic").toString());
		return entity;
	}

	/**
	 * Walks the list from its last element to its first, so lines ends up in the reverse of the
	 * JSON order. Candles with a close price ≤ 0 are dropped. Only entries whose JSON index is
	 * below returnCounts feed the price and volume range. Example: 5 entries with returnCounts 3
	 * means indices 4 and 3 are kept but not ranged, while 2, 1 and 0 set the range.
	 */
	public static KLinesData parseKLineData(String strJson, int returnCounts) {
		JSONObject data = null;
		try {
			data = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KLinesData kLinesData = new KLinesData();
		// If the string fails to parse or errno is not "0", the returned KLinesData has nothing
		// set.
		if (data != null && "0".equals(data.optString("errno"))) {
			ArrayList<KLine> lines = new ArrayList<KLine>();
			float highestVolume = 0f;
			// Starts above any real price so that the first positive low replaces it. Lows of 0
			// are excluded by the > 0 test, and if no candle qualifies the value stays at
			// Integer.MAX_VALUE.
			float lowestPrice = Integer.MAX_VALUE;
			float highestPrice = 0;
			JSONObject jsonObj = data.optJSONObject("data");
			if (jsonObj != null) {
				JSONArray jsonList = jsonObj.optJSONArray("list");
				if (jsonList != null && jsonList.length() > 0) {
					int size = jsonList.length() - 1;
					for (int i = size; i >= 0; i--) {
						JSONObject obj = jsonList.optJSONObject(i);
						KLine kLine = parseKLine(obj);
						float closePrice = kLine.getClosePrice();
						if (closePrice <= 0) {
							continue;
						} else {
							if (i < returnCounts) {
								if (kLine.getHeightPrice() > highestPrice) {
									highestPrice = kLine.getHeightPrice();
								}
								if (kLine.getLowPrice() < lowestPrice
										&& kLine.getLowPrice() > 0) {
									lowestPrice = kLine.getLowPrice();
								}
								if (kLine.getVolume() > highestVolume) {
									highestVolume = kLine.getVolume();
								}
							}
						}
						lines.add(kLine);
					}
					kLinesData.setHighestPrice(highestPrice);
					kLinesData.setLowestPrice(lowestPrice);
					kLinesData.setHighestVolume(highestVolume);
				}
			}
			// Both moving-average passes run over the full list before MyUtil.getScaledKLinesData
			// takes the returnCounts window.
			new KLineMAClass(lines).calculate();
			new VOLMAClass(lines).calculate();
			kLinesData.setData(MyUtil.getScaledKLinesData(lines, returnCounts));
		}
		return kLinesData;
	}

	/**
	 * Same walk and close-price filter as the windowed overload, but it tracks only the highest
	 * volume and returns every kept candle without scaling.
	 */
	public static KLinesData parseKLineData(String strJson) {
		JSONObject data = null;
		try {
			data = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KLinesData kLinesData = new KLinesData();
		if (data != null && "0".equals(data.optString("errno"))) {
			ArrayList<KLine> lines = new ArrayList<KLine>();
			JSONObject jsonObj = data.optJSONObject("data");
			float highestVolume = 0f;
			if (jsonObj != null) {
				JSONArray jsonList = jsonObj.optJSONArray("list");
				if (jsonList != null && jsonList.length() > 0) {
					int size = jsonList.length() - 1;
					for (int i = size; i >= 0; i--) {
						JSONObject obj = jsonList.optJSONObject(i);
						KLine kLine = parseKLine(obj);
						float closePrice = kLine.getClosePrice();
						if (closePrice <= 0) {
							continue;
						} else {
							if (kLine.getVolume() > highestVolume) {
								highestVolume = kLine.getVolume();
							}
						}
						lines.add(kLine);
					}
					kLinesData.setHighestVolume(highestVolume);
				}
			}
			new KLineMAClass(lines).calculate();
			new VOLMAClass(lines).calculate();
			kLinesData.setData(lines);
		}
		return kLinesData;
	}

	/**
	 * A null object yields a KLine with no fields set. The newest value mirrors the close price.
	 */
	private static KLine parseKLine(JSONObject obj) {
		KLine kLine = new KLine();
		if (obj != null) {
			kLine.setOpenPrice(parseFloat(obj.optString("openPrice")));
			float closePrice = parseFloat(obj.optString("closePrice"));
			kLine.setClosePrice(closePrice);
			kLine.setNewestValue(closePrice);
			kLine.setHeightPrice(parseFloat(obj.optString("heightPrice")));
			kLine.setLowPrice(parseFloat(obj.optString("lowPrice")));
			String volume = obj.optString("volume");
			// Volume is divided by 100 using integer division for the numeric field, so 12345
			// becomes 123. The display string uses float division, giving 123.45 before unit
			// formatting.
			kLine.setVolume(parseInt(volume) / 100);
			kLine.setsVolume(MyUtil
					.convertDigitToUnitString(parseFloat(volume) / 100));
			float volumePrice = parseFloat(obj.optString("volumePrice"));
			kLine.setVolumePrice(volumePrice);
			kLine.setsVolumePrice(MyUtil.convertDigitToUnitString(volumePrice));
			String turnOverRate = obj.optString("turnoverRate");
			kLine.setTurnoverRate(parseFloat(turnOverRate));

			// optString never returns null, so in effect this only appends a missing percent sign;
			// for example "3.2" is shown as "3.2%".
			if (turnOverRate != null && !turnOverRate.contains("%")) {
				turnOverRate += "%";
			}
			kLine.setsTurnOverRate(turnOverRate);

			kLine.setChangeValue(parseFloat(obj.optString("changeValue")));
			// A trailing "%" is stripped before parsing, and the number then goes through
			// MyUtil.clipTwoDecimal; the display string is built from that clipped value.
			float fChangeRate = MyUtil.clipTwoDecimal(parseFloat(obj.optString(
					"changeRate").replace("%", "")));
			kLine.setChangeRate(fChangeRate);
			kLine.setsChangeRate(String.valueOf(fChangeRate));

			kLine.setTime(obj.optString("time"));
		}
		return kLine;
	}

	/**
	 * Reads only the first list element. It returns null when parsing fails, errno is not "0", the
	 * list is empty, or that candle's close price is ≤ 0.
	 */
	public static KLine parseSingleKLine(String strJson) {
		JSONObject data = null;
		try {
			data = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KLine kLine = null;
		if (data != null && "0".equals(data.optString("errno"))) {
			JSONObject jsonObj = data.optJSONObject("data");
			if (jsonObj != null) {
				JSONArray jsonList = jsonObj.optJSONArray("list");
				if (jsonList != null && jsonList.length() > 0) {
					JSONObject obj = jsonList.optJSONObject(0);
					kLine = parseKLine(obj);
					if (kLine.getClosePrice() <= 0) {
						kLine = null;
					}
				}
			}
		}
		return kLine;
	}

	/**
	 * Walks the list from its last element to its first, with j counting the 1-based step of the
	 * walk. For each point it derives the average price, volume in hands, and a buy or sell
	 * direction; when day is 1 it also accumulates order-size money flows and inner and outer
	 * volume. After the loop it fixes a price range centred on the previous close.
	 */
	public static TimeChartData parseTimeChartData(String strJson,
			int day, int type) {	
		JSONObject data = null;
		try {
			data = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TimeChartData timeChartData = new TimeChartData();
		if (data != null && "0".equals(data.optString("errno"))) {
			JSONObject jsonObj = data.optJSONObject("data");
			ArrayList<TimePoint> tps = new ArrayList<TimePoint>();
			float highestVolume = 0f;
			if (jsonObj != null) {
				// The server's heightPrice seeds the high, so the chart's high is never below it
				// even if every traded price is lower.
				float comHighestPrice = parseFloat(jsonObj
						.optString("heightPrice"));
				float closePrice = parseFloat(jsonObj.optString("closePrice"));
				// A sentinel that the first positive traded price replaces; zero prices never
				// lower it.
				float comLowestPrice = Integer.MAX_VALUE;
				JSONArray jsonList = jsonObj.optJSONArray("list");

				long buy_super_money = 0l; // 大单买入合计
				long buy_big_money = 0l;
				long buy_mid_money = 0l;
				long buy_small_money = 0l;
				long sold_super_money = 0l; // 大单卖出合计
				long sold_big_money = 0l;
				long sold_mid_money = 0l;
				long sold_small_money = 0l;
				long outerDish = 0l;
				long innerDish = 0l;
				float priceSum = 0f;

				if (jsonList != null && jsonList.length() > 0) {
					int size = jsonList.length() - 1;
					for (int i = size, j = 1; i >= 0; i--, j++) {
						TimePoint tp = new TimePoint();

						JSONObject obj = jsonList.optJSONObject(i);
						float transationPrice = parseFloat(obj
								.optString("transationPrice"));
						if (transationPrice > 0) {
							if (transationPrice > comHighestPrice) {
								comHighestPrice = transationPrice;
							}
							if (transationPrice < comLowestPrice) {
								comLowestPrice = transationPrice;
							}
						}
						// priceSum includes zero prices, so they pull the running average down.
						priceSum += transationPrice;
						tp.setNewestValue(transationPrice);

						double mAn = parseDouble(obj.optString("MAn"));

						// Example of the running average with prices 10, 10.2 and 10.4: MAn is 10,
						// then 10.1, then 10.2.
						if (mAn > 0 && 1 == type) { // 服务器返回了均价时直接使用，否则按累计均价计算
							tp.setMAn(mAn);
						} else {
							tp.setMAn(priceSum / j);
						}

						tp.setChangeValue(parseFloat(obj
								.optString("changeValue")));
						String changeRate = obj.optString("changeRate");
						tp.setsChangeRate(changeRate);
						tp.setChangeRate(parseFloat(changeRate));

						int iVolume = 0;
						// The first point visited (j == 1) always gets volume 0, so it adds
						// nothing to the high volume or to any flow bucket.
						if (j > 1) {
							iVolume = parseInt(obj.optString("volume"));
						}
						// Volume is converted to hands by integer division, so 25050 becomes 250.
						int iVolumeHands = iVolume / 100;
						String sVolume = MyUtil
								.convertDigitToUnitString(iVolumeHands);
						if (iVolumeHands > highestVolume) {
							highestVolume = iVolumeHands;
						}

						tp.setsVolume(sVolume);
						tp.setVolume(iVolumeHands);
						tp.setTime(obj.optString("time"));

						String turnoverRate = obj.optString("turnoverRate");
						tp.setsTurnOverRate(turnoverRate);
						tp.setTurnoverRate(parseFloat(turnoverRate));
						int priceType = parseInt(obj.optString("priceType"));
						tp.setPriceType(priceType);

						// The first point defaults to buy. Each later point counts as a sell only
						// when its price is below the previous point's price; an equal price
						// counts as buy.
						boolean betsType = true;
						try {
							// 当前价格与前一个价格比较 >= 是买 ； 小于是卖
							if (tps.size() > 0) {
								float lastPrice = tps.get(tps.size() - 1)
										.getNewestValue();
								if (transationPrice < lastPrice) {
									betsType = false;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// day 为 1 时才汇总计算大单统计
						if (day == 1) {
							// 根据不同档次的单计算不同类别的资金流入流出情况
							long pointMoney = Math.round((double) transationPrice * iVolume);
							if (iVolume >= 100000) {
								if (betsType) {
									// Each bucket sums the point's money, price times raw volume,
									// rounded to a whole amount.
									buy_super_money += pointMoney;
								} else {
									sold_super_money += pointMoney;
								}
							} else if (iVolume < 100000 && iVolume >= 50000) {
								if (betsType) {
									buy_big_money += pointMoney;
								} else {
									sold_big_money += pointMoney;
								}
							} else if (iVolume < 50000 && iVolume >= 5000) {
								if (betsType) {
									buy_mid_money += pointMoney;
								} else {
									sold_mid_money += pointMoney;
								}
							} else if (iVolume < 5000 && iVolume >= 1) {
								if (betsType) {
									buy_small_money += pointMoney;
								} else {
									sold_small_money += pointMoney;
								}
							}

							// priceType 为 -1 计入内盘，为 1 计入外盘
							if (priceType == -1) {
								innerDish += iVolumeHands;
							} else if (tp.getPriceType() == 1) {
								outerDish += iVolumeHands;
							}
						}

						tps.add(tp);
					}
				}

				// 仅 day 为 1 时，填充主力资金流入流出
				if (day == 1) {
					// Each order field is buy minus sell for its bucket, so a negative value means
					// net outflow.
					timeChartData.setHugeOrder(buy_super_money
							- sold_super_money);
					timeChartData.setBigOrder(buy_big_money - sold_big_money);
					timeChartData.setMiddleOrder(buy_mid_money - sold_mid_money);
					timeChartData
							.setSmallOrder(buy_small_money - sold_small_money);
					timeChartData.setOuterDish(MyUtil
							.convertDigitToUnitString(outerDish));
					timeChartData.setInnerDish(MyUtil
							.convertDigitToUnitString(innerDish));
				}

				// 以昨收价为中心，最高最低价偏移量相同
				float preLowestPrice = closePrice
						- (comHighestPrice - closePrice);
				if (preLowestPrice < comLowestPrice) {
					timeChartData.setLowestPrice(preLowestPrice);
					float preHighestPrice = closePrice
							+ (closePrice - preLowestPrice);
					if (comHighestPrice > preHighestPrice) {
						timeChartData.setHighestPrice(comHighestPrice);
						timeChartData.setLowestPrice(closePrice
								- (comHighestPrice - closePrice));
					} else {
						timeChartData.setHighestPrice(preHighestPrice);
						timeChartData.setLowestPrice(closePrice
								- (preHighestPrice - closePrice));
					}
				} else {
					timeChartData.setLowestPrice(comLowestPrice);
					float preHighestPrice = closePrice
							+ (closePrice - comLowestPrice);
					if (comHighestPrice > preHighestPrice) {
						timeChartData.setHighestPrice(comHighestPrice);
						timeChartData.setLowestPrice(closePrice
								- (comHighestPrice - closePrice));
					} else {
						timeChartData.setHighestPrice(preHighestPrice);
						timeChartData.setLowestPrice(closePrice
								- (preHighestPrice - closePrice));
					}
				}

				timeChartData.setLastClosePrice(closePrice);
				// Missing or non-numeric seconds and isStop become 0.
				timeChartData.setNextOpenRemains(parseLong(jsonObj
						.optString("seconds")));
				timeChartData
						.setIsStop(parseInt(jsonObj.optString("isStop")));
				String timeFrame = jsonObj.optString("timeFrame");
				timeChartData.setTimeFrame(timeFrame);
				timeChartData.setHighestVolume(highestVolume);
			}

			// Set whenever errno is "0", so a response without a data object yields an empty point
			// list.
			timeChartData.setData(tps);
		}

		return timeChartData;
	}

	/**
	 * Does not check errno; any parsable response with a data list is read. The result is never
	 * null and is empty when parsing fails.
	 */
	public static List<TransactionDetail> parseTransactionDetail(String strJson) {
		JSONObject data = null;
		List<TransactionDetail> list = new ArrayList<TransactionDetail>();
		try {
			data = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data != null) {
			JSONObject dataObj = data.optJSONObject("data");
			if (dataObj != null) {
				JSONArray jsonList = dataObj.optJSONArray("list");
				if (jsonList != null && jsonList.length() > 0) {
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject jsonObj = jsonList.optJSONObject(i);
						TransactionDetail td = new TransactionDetail();
						td.setOne(jsonObj.optString("one"));
						float two = parseFloat(jsonObj.optString("two"));
						td.setTwo(two);
						// sTwo is the display form of two, formatted by
						// MyUtil.clipTwoDecimalFillZero.
						td.setsTwo(MyUtil.clipTwoDecimalFillZero(two));
						td.setThree(parseInt(jsonObj.optString("three")));
						td.setPriceType(parseInt(jsonObj.optString("priceType")));

						list.add(td);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Like the trade-detail parser, this ignores errno, keeps every report field as a raw string,
	 * and returns an empty list rather than null.
	 */
	public static List<AnalystReport> parseAnalystReports(String strJson) {
		JSONObject jsonObj = null;
		List<AnalystReport> list = new ArrayList<AnalystReport>();
		try {
			jsonObj = new JSONObject(strJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObj != null) {
			JSONObject dataObj = jsonObj.optJSONObject("data");
			if (dataObj != null) {
				JSONArray jsonList = dataObj.optJSONArray("list");
				if (jsonList != null && jsonList.length() > 0) {
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject obj = jsonList.optJSONObject(i);
						AnalystReport ar = new AnalystReport();
						
						ar.setArea(obj.optString("area"));
						ar.setAuthor(obj.optString("author"));
						ar.setContent(obj.optString("content"));						
						ar.setDate(obj.optString("date"));
						ar.setHits(obj.optString("hits"));
						ar.setId(obj.optString("id"));
						ar.setLevel(obj.optString("level"));
						ar.setLevelChange(obj.optString("levelChange"));
						ar.setPdf(obj.optString("pdf"));
						ar.setTargetPrice(obj.optString("targetPrice"));
						ar.setTitle(obj.optString("title"));
						ar.setComefrom(obj.optString("comefrom"));
						list.add(ar);
					}
				}
			}
		}

		return list;
	}

	// 个股资料相关数据
	public static StockBets parseStockBets(String strJson) {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned as-is when parsing fails or errno is not "0", with no fields set.
		StockBets sb = new StockBets();
		if (jsonObj != null && "0".equals(jsonObj.optString("errno"))) {
			JSONObject data = jsonObj.optJSONObject("data");
			if (data != null) {
				sb.setStockName(data.optString("stockName"));// 名称
				// The server key for the newest price is "newsValue".
				sb.setNewestValue(MyUtil.clipTwoDecimal(parseFloat(data
						.optString("newsValue"))));// 最新价格
				float openPrice = MyUtil.clipTwoDecimal(parseFloat(data
						.optString("openPrice")));
				sb.setOpenPrice(openPrice);// 开盘价
				sb.setChangeValue(parseFloat(data.optString("changeValue")));// 涨跌额
				sb.setHeightPrice(MyUtil.clipTwoDecimal(parseFloat(data
						.optString("heightPrice"))));// 最高
				// Volume and the outer and inner dish figures are divided by 100 before unit
				// formatting; share-count and market-value figures are multiplied by 10000.
				sb.setsVolume(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("volume")) / 100));// 成交量
				// 涨停价
				sb.setUpStop(data.optString("upStop"));
				sb.setOuterDish(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("outerDish")) / 100));// 外盘
				sb.setQuantityRatio(data.optString("quantityRatio"));// 量比
				sb.setPeRatioA(data.optString("peRatioA"));// 市盈率
				sb.setNetAsset(data.optString("netAsset"));// 每股净资产
				sb.setTotalStock(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("totalStock")) * 10000));// 总股本
				sb.setFlowOfEquity(MyUtil.convertDigitToUnitString(parseFloat(data.optString("flowOfEquity"))* 10000));
				sb.setsChangeRate(data.optString("changeRate"));// 涨跌幅
				sb.setsTurnOverRate(data.optString("turnoverRate"));// 换手率
				// 最低
				sb.setLowPrice(MyUtil.clipTwoDecimal(parseFloat(data
						.optString("lowPrice"))));
				sb.setsVolumePrice(MyUtil.convertDigitToUnitString(parseFloat(data
						.optString("volumePrice"))));// 成交额
				// 跌停价
				sb.setDownStop(data.optString("downStop"));
				sb.setInnerDish(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("innerDish")) / 100));// 内盘
				sb.setEarningsThree(data.optString("earningsThree"));// 每股收益
				sb.setPeRatioB(data.optString("peRatioB"));
				sb.setPbRatio(data.optString("pbRatio"));
				sb.setTotalPrice(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("totalPrice")) * 10000));// 总市值
				sb.setFlowPrice(MyUtil
						.convertDigitToUnitString(parseFloat(data
								.optString("flowPrice")) * 10000));

				// Main-force flows go through MyUtil's ten-thousand-unit converters as raw strings
				// instead of parseFloat.
				sb.setMainIn(MyUtil.convertDigitToUnitTenThousand(data
						.optString("mainIn")));// 主力流入
				sb.setMainOut(MyUtil.convertDigitToUnitTenThousand(data
						.optString("mainOut")));// 主力流出
				sb.setMainNetIn(MyUtil
						.convertDigitToUnitTenThousandReturnLong(data
								.optString("mainNetIn")));// 主力净流入额

				// 今开价，无有效值时取开盘价
				String sTodayPrice = data.optString("todayPrice");
				// When MyUtil.isInsignificant rejects todayPrice, the already clipped opening
				// price is used instead.
				if (MyUtil.isInsignificant(sTodayPrice)) {
					sb.setTodayPrice(openPrice);
				} else {
					sb.setTodayPrice(MyUtil
							.clipTwoDecimal(parseFloat(sTodayPrice)));
				}
				sb.setYesterdayPrice(MyUtil.clipTwoDecimal(parseFloat(data
						.optString("yesterdayPrice"))));// 昨日价
				sb.setChangeUpValue(data.optString("changeUpValue"));
				sb.setChangeDownValue(data.optString("changeDownValue"));
				sb.setSameDish(data.optString("sameDish"));// 持平
			}
		}
		return sb;
	}

	/**
	 * Matches server-registered users against the phone-keyed contacts map held by the application
	 * instance. It returns null when parsing fails or errno is not "0", and an empty list when
	 * that map is null.
	 */
	public static List<ContactBean> parseMatchContacts(Context context,
			String jsonStr, String suffix) {
		List<ContactBean> ret = null;
		boolean noRestore = false;

		Map<String, ContactBean> contacts = CBH21Application.getInstance()
				.getContactsRestore();
		if (contacts == null) {
			noRestore = true;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String errno = jsonObj.optString("errno");
			if ("0".equals(errno)) {
				// ret is created before the loop, so an exception partway through returns the
				// contacts matched up to that point.
				ret = new ArrayList<ContactBean>();
				JSONArray array = jsonObj.optJSONArray("data");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject dataObj = array.optJSONObject(i);
						String phone = dataObj.optString("phone");
						int status = parseInt(dataObj.optString("status"));
						String uuid = dataObj.optString("uuid");
						String userName = dataObj.optString("userName");
						String nickName = dataObj.optString("nickName");
						// jid is the uuid with the caller's suffix; it supplies both the avatar
						// URL lookup and the stored user id.
						String jid = uuid + suffix;
						String portraitUrl = MyUtil.getAvatarURL(context, jid);

						// 通信录恢复失败不做处理
						if (!noRestore) {
							// Matched beans are the map's own objects and are updated in place
							// before being added. Server entries whose phone is not in the map are
							// dropped.
							ContactBean cb = contacts.get(phone);
							if (cb != null) {
								cb.setStatus(status);
								cb.setPortraitUrl(portraitUrl);
								cb.setUuid(uuid);
								cb.setUserId(jid);
								cb.setUserName(userName);
								// The server's nickName is stored as the contact's remark.
								cb.setRemark(nickName);// 备注

								ret.add(cb);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 解析服务器最新的版本信息
	 */
	public static UpdateVersion parseUpdateVersion(String jsonStr) {
		// A blank UpdateVersion is returned when parsing fails or there is no data object. A
		// missing or non-numeric updateFlag becomes 0.
		UpdateVersion uv = new UpdateVersion();
		try {
			JSONObject dataObj = new JSONObject(jsonStr).optJSONObject("data");
			if (dataObj != null) {
				uv.setUpdateFlag(parseInt(dataObj.optString("updateFlag")));
				uv.setAppUrl(dataObj.optString("appUrl"));
				uv.setUpdateType(dataObj.optString("updateType"));
				uv.setUpdateContent(dataObj.optString("updateContent"));
				uv.setVersion(dataObj.optString("version"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return uv;
	}

	/**
	 * Reads top-level keys directly, with no data wrapper and no errno check.
	 */
	public static AppsInfoData parseAppsInfoData(String jsonStr) {
		AppsInfoData aid = new AppsInfoData();

		List<AppsInfo> datas = new ArrayList<AppsInfo>();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if (jsonObj != null) {
				aid.setAdvImgUrl(jsonObj.optString("advImgUrl"));
				aid.setAdvActionUrl(jsonObj.optString("advActionUrl"));
				aid.setPageCount(parseInt(jsonObj.optString("pageCount")));
				JSONArray list = jsonObj.optJSONArray("list");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						AppsInfo ai = new AppsInfo();
						JSONObject obj = list.optJSONObject(i);
						ai.setAppImgUrl(obj.optString("appImgUrl"));
						ai.setAppName(obj.optString("appName"));
						ai.setAppDesc(obj.optString("appDesc"));
						ai.setDownloadUrl(obj.optString("downloadUrl"));

						datas.add(ai);
					}
				}
			}
			// Reached only when parsing succeeds; a parse failure leaves appsData unset and the
			// rest of the entity blank.
			aid.setAppsData(datas);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return aid;
	}

	/**
	 * Returns "--" for null, empty or unparsable input; otherwise it returns the
	 * MyUtil.clipTwoDecimalFillZero form of the number.
	 */
	private static String parseFloatFillZero(String str) {
		String re = "--";
		if (str != null) {
			try {
				if (str.length() > 0) {
					re = MyUtil.clipTwoDecimalFillZero(Float.parseFloat(str));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return re;
	}

	/**
	 * Returns 0 for null, empty or unparsable input and prints the stack trace for anything
	 * unparsable, so callers cannot tell a real zero from bad input.
	 */
	private static float parseFloat(String str) {
		float f = 0f;
		if (str != null) {
			try {
				if (str.length() > 0) {
					f = Float.parseFloat(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Integer.parseInt rejects decimals and out-of-range values, so "12.5" or "3000000000" both
	 * give 0.
	 */
	private static int parseInt(String str) {
		int i = 0;
		if (str != null) {
			try {
				if (str.length() > 0) {
					i = Integer.parseInt(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return i;
	}

	/**
	 * Same fallback as parseInt, but it accepts the full long range.
	 */
	private static long parseLong(String str) {
		long i = 0;
		if (str != null) {
			try {
				if (str.length() > 0) {
					i = Long.parseLong(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return i;
	}

	/**
	 * Same fallback of 0 as the other helpers, for double values.
	 */
	private static double parseDouble(String str) {
		double i = 0;
		if (str != null) {
			try {
				if (str.length() > 0) {
					i = Double.parseDouble(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return i;
	}
}
