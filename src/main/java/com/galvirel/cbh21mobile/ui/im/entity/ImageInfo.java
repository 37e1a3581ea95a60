/*
 * Carries the large and small picture URLs for one-to-one chat and packs them into JSON or unpacks
 * them under keys spelled exactly like the fields.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 单聊图片对象
 */
public class ImageInfo extends MessageInterfaces {
    public String pictue_large;// 网络大图的url
    public String pictue_small;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ImageInfo [");
        sb.append(" pictue_large=").append(pictue_large);
        sb.append(", pictue_small=").append(pictue_small);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public JSONObject buildJson() {
        json = new JSONObject();
        try {
            putString("pictue_large", pictue_large);
            putString("pictue_small", pictue_small);
        } catch (Exception e) {
            // On failure the method returns null, not a partial object.
            return null;
        }
        return json;
    }
    
    @Override
    public void parseJson(JSONObject json) throws Exception {
        // json is set first because getString reads from it. A missing URL becomes "".
        this.json = json;
        this.pictue_large = getString("pictue_large");
        this.pictue_small = getString("pictue_small");
    }
}
