package checkin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place the user has arrived at, handed to AlarmReceiver in a check-in alarm.
 */
public record CheckInData(String locationName) implements Parcelable {
    public static final Creator<CheckInData> CREATOR = new Creator<>() {
        @Override
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in.readString());
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locationName);
    }
}
