/*
 * Turns chat text into a SpannableString in which each bracketed face name found in the
 * application's face map is drawn as an image span sized for the list or the input box. All other
 * text stays as typed.
 */
package com.galvirel.cbh21mobile.ui.im.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天文字工具：把文字中的[表情名]换成表情图片
 */
public class XMPPHelper {

	/**
	 * 表情记号，如[微笑]
	 */
	private static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

	/**
	 * 把普通文字转成带表情图片的文字。表情名须在CBH21Application.getFaceMap()中，其余原样保留。
	 *
	 * @param message 文字，可为null
	 * @param small   true时表情按R.dimen.im_list_face_size的大小显示（聊天列表），否则按输入框文字高度显示
	 */
	public static CharSequence convertNormalStringToSpannableString(Context context, String message, boolean small) {
		if (TextUtils.isEmpty(message)) {
			// Null or empty input gives an empty string, not null.
			return "";
		}
		SpannableString value = SpannableString.valueOf(message);
		Map<String, Integer> faceMap = CBH21Application.getInstance().getFaceMap();
		if (faceMap == null) {
			// With no face map, the text is returned with no images.
			return value;
		}
		int size;
		if (small) {
			size = context.getResources().getDimensionPixelSize(R.dimen.im_list_face_size);
		} else {
			// 输入框中的表情比文字略大
			size = (int) (context.getResources().getDisplayMetrics().density * 24);
		}
		Matcher matcher = EMOTION_URL.matcher(value);
		while (matcher.find()) {
			// The non-greedy pattern takes the shortest bracket pair containing no whitespace. The
			// whole match, brackets included, is the lookup key, so map keys must include the
			// brackets. Unknown names stay as plain text.
			String key = matcher.group(0);
			Integer face = faceMap.get(key);
			if (face == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(face);
			if (drawable == null) {
				continue;
			}
			// The image is drawn as a square of size pixels and aligned to the bottom of the line.
			drawable.setBounds(0, 0, size, size);
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			value.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return value;
	}
}
