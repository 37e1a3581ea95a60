/*
 * Carries the large-image URL and its pixel size for group chat and packs them into JSON or
 * unpacks them. Width and height travel as JSON numbers, not strings.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 群聊图片对象
 */
public class ImageDesc extends MessageInterfaces {
    public String url;// 网络大图的url
    public int width;
    public int height;
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ImageDesc [");
        sb.append(" url=").append(url);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public JSONObject buildJson() {
        // Replaces any earlier json, so each call reflects only the current field values.
        json = new JSONObject();
        try {
            putString("url", url);
            putInt("width", width);
            putInt("height", height);
        } catch (Exception e) {
            // Unlike BaseMessage, a failure yields null rather than a partial object, so callers
            // must check for null.
            return null;
        }

        return json;
    }
    
    @Override
    public void parseJson(JSONObject json) throws Exception {
        // Must be assigned before the getters run, because they read this.json. Missing keys come
        // back as "" or 0.
        this.json = json;
        this.url = getString("url");
        this.width = getInt("width");
        this.height = getInt("height");
    }
}
