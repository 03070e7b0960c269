/*
 * A picture belonging to a report: an optional id, a photo data string and an index. It can be
 * built from values, from a cursor row, or from a Parcel. getValues stores only the photo data and
 * index. Equality and the hash code depend on the photo data alone, so two pictures with the same
 * data count as equal even when their ids or indexes differ.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ReportPicture extends OrmObject implements Parcelable {

    /**
     * Boxed so that it can be null when the picture is built without an id.
     */
    private Long id;
    private String photoData;
    private int photoIndex;

    public ReportPicture(String photoData, int index) {
        this.photoData = photoData;
        this.photoIndex = index;
    }

    public ReportPicture(long id, String photoData, int index) {
        this.id = id;
        this.photoData = photoData;
        this.photoIndex = index;
    }

    /**
     * Each missing column leaves its field at the default: a null id, null photo data, or index 0.
     */
    public ReportPicture(Cursor cursor) {
        int idIdx = cursor.getColumnIndex("_id");
        if (idIdx > -1) {
            setId(cursor.getLong(idIdx));
        }
        int photoDataIdx = cursor.getColumnIndex("photoData");
        if (photoDataIdx > -1) {
            setPhotoData(cursor.getString(photoDataIdx));
        }
        int indexIdx = cursor.getColumnIndex("photoIndex");
        if (indexIdx > -1) {
            setPhotoIndex(cursor.getInt(indexIdx));
        }
    }

    protected ReportPicture(Parcel in) {
        // A flag byte of 0 means a null id. Any other flag means a long id follows, mirroring
        // writeToParcel.
        id = in.readByte() == 0 ? null : in.readLong();
        photoData = in.readString();
        photoIndex = in.readInt();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    public void setPhotoIndex(int photoIndex) {
        this.photoIndex = photoIndex;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("photoData", getPhotoData());
        values.put("photoIndex", getPhotoIndex());
        return values;
    }

    /**
     * Compares photoData only; id and photoIndex are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ReportPicture) {
            return ((ReportPicture) obj).getPhotoData().equals(getPhotoData());
        } else {
            return false;
        }
    }

    /**
     * Hash is based on photoData, consistent with equals; a null photoData hashes to 0.
     */
    @Override
    public int hashCode() {
        return photoData == null ? 0 : photoData.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout is a presence byte, the id only when the byte is 1, then the data and the index.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(photoData);
        dest.writeInt(photoIndex);
    }

    public static final Creator<ReportPicture> CREATOR = new Creator<ReportPicture>() {
        @Override
        public ReportPicture createFromParcel(Parcel in) {
            return new ReportPicture(in);
        }

        @Override
        public ReportPicture[] newArray(int size) {
            return new ReportPicture[size];
        }
    };

    /**
     * For example, id 5, data "abc" and index 2 give "{5, abc, 2}", and a null id gives "{null,
     * abc, 2}".
     */
    public String toString() {
        String strRep = "{";
        strRep += id + ", ";
        strRep += photoData + ", ";
        strRep += photoIndex;
        strRep += "}";
        return "" + strRep;
    }

}
