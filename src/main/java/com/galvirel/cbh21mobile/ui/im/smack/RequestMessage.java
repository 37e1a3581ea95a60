/*
 * Models the reply to the custom jabber:iq:chbapi query as a Smack IQ that carries one JSON
 * string. The nested Provider builds a RequestMessage from incoming XML by reading the text of the
 * result element. getChildElementXML goes the other way, writing any value set through setResult,
 * escaped, inside a result element. Both directions share the ELEMENT and NAMESPACE constants.
 */
package com.galvirel.cbh21mobile.ui.im.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 自定义接口(jabber:iq:chbapi)的应答。请求见SmackableImpl.requestMessage：
 * &lt;query xmlns="jabber:iq:chbapi"&gt;&lt;method&gt;JSON&lt;/method&gt;&lt;/query&gt;，
 * 应答为 &lt;query xmlns="jabber:iq:chbapi"&gt;&lt;result&gt;JSON&lt;/result&gt;&lt;/query&gt;，
 * 其中JSON形如{"error":"0","data":...,"msg":""}。
 */
public class RequestMessage extends IQ {

	public static final String ELEMENT = "query";
	public static final String NAMESPACE = "jabber:iq:chbapi";

	/** 应答的JSON字符串 */
	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		if (result != null) {
			// Escaping keeps ampersands or angle brackets in the JSON from breaking the stanza's
			// XML.
			buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	/**
	 * 解析应答：取&lt;result&gt;的文字；没有&lt;result&gt;时取query下的全部文字。
	 */
	public static class Provider implements IQProvider {

		public Provider() {
		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			RequestMessage message = new RequestMessage();
			StringBuilder text = new StringBuilder();
			String result = null;
			boolean done = false;
			while (!done) {
				// next() moves one event at a time. The loop ends at the closing query tag, or at
				// END_DOCUMENT so that a stream which ends early still leaves the loop.
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if ("result".equals(parser.getName())) {
						// nextText consumes the result element's text and its end tag, so that
						// text never reaches the TEXT branch. If there are several result
						// elements, the last one wins.
						result = parser.nextText();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (eventType == XmlPullParser.END_TAG) {
					if (ELEMENT.equals(parser.getName())) {
						done = true;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}
			// With no result element, for example a query whose only child is JSON text, the
			// collected text is trimmed and used instead. An empty query gives "".
			if (result == null) {
				result = text.toString().trim();
			}
			message.setResult(result);
			return message;
		}
	}
}
