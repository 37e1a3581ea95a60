/*
 * News chat message with messageType 4 that adds the article id, program id, cover URL and
 * summary. Both directions build on BaseMessage, whose keys are written or read first on the same
 * json.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 新闻消息体
 */
public class NewsMessage extends BaseMessage {
    public String articleId;
    public String programId;
    public String picUrl; // 封面地址
    public String description; // 简介

    /**
     * Unlike the image and quote messages, content is not preset, so unless set it is written as
     * "".
     */
    public NewsMessage(){
    	super();
        this.messageType = 4;
    }

    /**
     *
     * @see BaseMessage#buildJson()
     */
    @Override
    public JSONObject buildJson() {
        // Rebuilds json with the base keys and then adds the four news keys. Failures are printed,
        // and the partial json is returned.
        super.buildJson();
        try {
            putString("articleId",articleId);
            putString("programId",programId);
            putString("picUrl", picUrl);
            putString("description", description);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws Exception {
        super.parseJson(json);
        this.articleId = getString("articleId");
        this.programId = getString("programId");
        this.picUrl = getString("picUrl");
        this.description = getString("description");
    }
    /*
    (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NewsMessage[");
        sb.append("messageType=").append(messageType);
        sb.append(", content=").append(content);
        sb.append(", articleId=").append(articleId);
        sb.append(",programId=").append(programId);
        sb.append(", picUrl=").append(picUrl);
        sb.append(", description=").append(description);
        sb.append("]");
        return sb.toString();
    }
}
