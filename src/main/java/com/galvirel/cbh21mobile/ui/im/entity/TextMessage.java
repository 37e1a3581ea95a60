package com.galvirel.cbh21mobile.ui.im.entity;

/**
 * 文字消息体，content中可带[表情]
 */
public class TextMessage extends BaseMessage {

    /**
     * Type 0 is the plain text type; ChatAdapter shows it with the text layouts.
     */
    public TextMessage(){
    	super();
        // This is set after super(), so it overrides any type the BaseMessage constructor leaves.
        this.messageType = 0;
    }

    /*
    (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TextMessage[");
        sb.append("messageType=").append(messageType);
        sb.append(", content=").append(content);
        sb.append(", invite=").append(invite);
        sb.append("]");
        // Only messageType, content and invite are printed. Other BaseMessage fields do not
        // appear.
        return sb.toString();
    }
}
