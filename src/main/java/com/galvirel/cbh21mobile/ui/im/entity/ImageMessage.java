/*
 * Image chat message: a BaseMessage whose type is 1 and whose placeholder text is fixed. It adds
 * the picture URL list and a local file path. The local path is written only when buildJson(true)
 * is used, but parseJson always reads it.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 图片消息体
 */
public class ImageMessage extends BaseMessage {
	public String picUrls; // (必须)消息内容  都是json格式的列表,大图，小图
	public String localUrl; //本地地址
	
    /**
     * Preset so every new image message carries type 1 and placeholder text, which later serves as
     * the subtitle.
     */
    public ImageMessage(){
    	super();
    	this.content = "[图片]";
        this.messageType = 1;
    }

    /**
     * 将content，messageType，picUrls打包到json中
     *
     * @see com.galvirel.cbh21mobile.ui.im.entity.BaseMessage#buildJson()
     */
    @Override
    public JSONObject buildJson() {
        super.buildJson();
        try {
            putString("picUrls",picUrls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 打包json，可选地加入localUrl。
     * @param isTo true时在buildJson的时候添加localUrl
     */
    public JSONObject buildJson(boolean isTo) {
    	// This calls the overriding buildJson, which rebuilds json from scratch. localUrl
    	// therefore has to be added after it, or the rebuild would drop it.
    	buildJson();
    	if (isTo){
    		try {
    			putString("localUrl",localUrl);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
        return json;
    }
    
    @Override
    public void parseJson(JSONObject json) throws Exception {
        super.parseJson(json);
        this.picUrls = getString("picUrls");
        // When the key is absent, for example in JSON built without isTo, localUrl becomes "".
        this.localUrl = getString("localUrl");
    }
    
    /*
    (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ImageMessage[");
        sb.append("messageType=").append(messageType);
        sb.append(", content=").append(content);
        sb.append(", picUrls=").append(picUrls);
        sb.append(", localUrl=").append(localUrl);
        sb.append("]");
        return sb.toString();
    }
}
