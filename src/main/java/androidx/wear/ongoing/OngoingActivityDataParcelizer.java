/*
 * Converts OngoingActivityData to and from a VersionedParcel, tagging each field with a fixed
 * numeric id. write skips optional fields that are null or -1. read builds a fresh object and
 * fills each field by id, passing the field's current value as the fallback. Both methods must
 * keep the same id for each field.
 */
package androidx.wear.ongoing;

import androidx.versionedparcelable.VersionedParcel;

public final class OngoingActivityDataParcelizer {
    public static OngoingActivityData read(VersionedParcel parcel) {
        OngoingActivityData obj = new OngoingActivityData();
        obj.mAnimatedIcon = parcel.readParcelable(obj.mAnimatedIcon, 1);
        obj.mContentDescription = parcel.readString(obj.mContentDescription, 10);
        obj.mStaticIcon = parcel.readParcelable(obj.mStaticIcon, 2);
        obj.mStatus = parcel.readVersionedParcelable(obj.mStatus, 3);
        obj.mTouchIntent = parcel.readParcelable(obj.mTouchIntent, 4);
        obj.mLocusId = parcel.readString(obj.mLocusId, 5);
        obj.mOngoingActivityId = parcel.readInt(obj.mOngoingActivityId, 6);
        obj.mCategory = parcel.readString(obj.mCategory, 7);
        obj.mTimestamp = parcel.readLong(obj.mTimestamp, 8);
        obj.mTitle = parcel.readString(obj.mTitle, 9);
        return obj;
    }

    public static void write(OngoingActivityData obj, VersionedParcel parcel) {
        parcel.setSerializationFlags(false, false);
        if (obj.mAnimatedIcon != null) {
            parcel.writeParcelable(obj.mAnimatedIcon, 1);
        }
        if (obj.mContentDescription != null) {
            parcel.writeString(obj.mContentDescription, 10);
        }
        // The static icon, touch intent and timestamp are written even when unset, so read finds
        // ids 2, 4 and 8 in anything this writer produced.
        parcel.writeParcelable(obj.mStaticIcon, 2);
        if (obj.mStatus != null) {
            parcel.writeVersionedParcelable(obj.mStatus, 3);
        }
        parcel.writeParcelable(obj.mTouchIntent, 4);
        if (obj.mLocusId != null) {
            parcel.writeString(obj.mLocusId, 5);
        }
        // -1 means no activity id, so id 6 is omitted and read falls back to the new object's own
        // value.
        if (-1 != obj.mOngoingActivityId) {
            parcel.writeInt(obj.mOngoingActivityId, 6);
        }
        if (obj.mCategory != null) {
            parcel.writeString(obj.mCategory, 7);
        }
        parcel.writeLong(obj.mTimestamp, 8);
        if (obj.mTitle != null) {
            parcel.writeString(obj.mTitle, 9);
        }
    }
}
