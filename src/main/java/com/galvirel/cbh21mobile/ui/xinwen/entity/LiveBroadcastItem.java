/*
 * Carries one live-broadcast entry as five nullable strings, and lets Android pass it between
 * components by writing those strings to a Parcel and rebuilding the object from one.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveBroadcastItem implements Parcelable {

    /**
     * Reads the five strings in exactly the order writeToParcel wrote them; reordering either side
     * would put values into the wrong fields.
     */
    public static final Parcelable.Creator<LiveBroadcastItem> CREATOR = new Parcelable.Creator<LiveBroadcastItem>() {
        @Override
        public LiveBroadcastItem createFromParcel(Parcel source) {
            LiveBroadcastItem lbi = new LiveBroadcastItem();
            lbi.liveType = source.readString();
            lbi.addtime = source.readString();
            lbi.desc = source.readString();
            lbi.articleId = source.readString();
            lbi.programId = source.readString();
            return lbi;
        }

        @Override
        public LiveBroadcastItem[] newArray(int size) {
            return new LiveBroadcastItem[size];
        }
    };
    public String liveType;
    public String addtime;
    public String desc;
    public String articleId;
    public String programId;

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(liveType);
        out.writeString(addtime);
        out.writeString(desc);
        out.writeString(articleId);
        out.writeString(programId);
    }
}
