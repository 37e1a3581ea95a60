/*
 * Stock quote chat message with messageType 3. The sender's JSON carries only the stock id, type
 * and name. buildJsonLocal adds the three price fields for storage. parseJson reads all six.
 * equals treats two messages as the same quote when KId and KType match.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 行情消息体
 */
public class MarketMessage extends BaseMessage {
    public String KId;
    public String KType;
    public String KName;
    public String changeRate;
    public String changeValue;
    public String newestValue;

    /**
     * A new quote message carries type 3 and a placeholder subtitle before any field is filled.
     */
    public MarketMessage(){
    	super();
        this.content = "[股票行情]";
        this.messageType = 3;
    }

    /**
     * 将content，messageType，KId，KType，KName打包到json中，用于发送端
     * @see com.galvirel.cbh21mobile.ui.im.entity.BaseMessage#buildJson()
     */
    @Override
    public JSONObject buildJson() {
        // Price fields are left out here on purpose; only buildJsonLocal adds them.
        super.buildJson();
        try {
            putString("KId", KId);
            putString("KType", KType);
            putString("KName", KName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    @Override
    public void parseJson(JSONObject json) throws Exception {
        super.parseJson(json);
        this.KId = getString("KId");
        this.KType = getString("KType");
        this.KName = getString("KName");
        this.changeRate = getString("changeRate");
        this.changeValue = getString("changeValue");
        this.newestValue = getString("newestValue");
    }
    
    /**
     * 保存到数据库的时候，需要用到其他字段。
     */
    public JSONObject buildJsonLocal() {
        // Calls buildJson first, which recreates json, then appends the price fields. Failures are
        // ignored, and the partly built json is returned.
        buildJson();
        try {
            putString("changeRate", changeRate);
            putString("changeValue", changeValue);
            putString("newestValue", newestValue);
        } catch (Exception e) {
        }
        return json;
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MarketMessage[");
        sb.append("messageType=").append(messageType);
        sb.append(", content=").append(content);
        sb.append(", KId=").append(KId);
        sb.append(", KType=").append(KType);
        sb.append(", KName=").append(KName);
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        // Only KId and KType are compared. Two quotes for the same stock with different changeRate
        // or newestValue are equal, and null equals null for each field.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MarketMessage that = (MarketMessage) o;

        if (KId != null ? !KId.equals(that.KId) : that.KId != null) {
            return false;
        }
        if (KType != null ? !KType.equals(that.KType) : that.KType != null) {
            return false;
        }
        return true;
    }
}
