/*
 * Carries a content query's selection, selection arguments and sort order as a Parcelable, so the
 * query can be passed through a Parcel and rebuilt on the other side. writeToParcel and CREATOR
 * handle the three fields in the same order.
 */
package com.ixvano.android.danimeapp.contents;

import android.os.Parcel;
import android.os.Parcelable;

public class QueryInfo implements Parcelable {
    /**
     * The read order here must stay exactly in step with writeToParcel: the selection first, then
     * the argument array, then the order-by.
     */
    public static final Parcelable.Creator<QueryInfo> CREATOR = new Parcelable.Creator<QueryInfo>() {
        @Override
        public QueryInfo createFromParcel(Parcel in) {
            QueryInfo info = new QueryInfo();
            info.mSelection = in.readString();
            info.mSelectionArgs = in.createStringArray();
            info.mOrderBy = in.readString();
            return info;
        }

        @Override
        public QueryInfo[] newArray(int size) {
            return new QueryInfo[size];
        }
    };
    private String   mSelection;
    private String[] mSelectionArgs;
    private String   mOrderBy;

    /**
     * Leaves all three fields null; CREATOR uses it before filling them in from the Parcel.
     */
    public QueryInfo() {
    }

    public QueryInfo(String selection, String[] selectionArgs, String orderBy) {
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mOrderBy = orderBy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrderBy() {
        return mOrderBy;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public void setOrderBy(String orderBy) {
        mOrderBy = orderBy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSelection);
        dest.writeStringArray(mSelectionArgs);
        dest.writeString(mOrderBy);
    }
}
