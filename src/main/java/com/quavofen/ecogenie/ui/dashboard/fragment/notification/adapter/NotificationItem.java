package com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import app.util.CalendarHelper;
import app.util.HtmlUtil;

import com.quavofen.nextenergy.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationItem implements Parcelable, Comparable<NotificationItem> {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private int iconRes;
    private String accessoryId;
    private String name;
    private String gatewayId;
    private String gatewayName;
    private long timestamp;
    private int unreadCount = 0;
    private String detail;

    public NotificationItem() {
    }

    public Spanned getUnreadText(Context context) {
        String time = this.formatTimestamp(timestamp);
        String content = String.format(context.getString(R.string.cdata_unread_notification_entry_card_content), time, detail);
        return HtmlUtil.fromHtml(content);
    }

    public Spanned getNormalText(Context context) {
        String gateway = String.format(context.getResources().getString(R.string.str_dashboard_card_linked_gateway), gatewayName);
        String pairInfo = String.format(context.getString(R.string.cdata_normal_notification_entry_card_content), name, gateway);
        return HtmlUtil.fromHtml(pairInfo);
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconRes);
        dest.writeString(this.accessoryId);
        dest.writeString(this.name);
        dest.writeString(this.gatewayId);
        dest.writeString(this.gatewayName);
        dest.writeInt(this.unreadCount);
        dest.writeLong(this.timestamp);
        dest.writeString(this.detail);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    protected NotificationItem(Parcel in) {
        this.iconRes = in.readInt();
        this.accessoryId = in.readString();
        this.name = in.readString();
        this.gatewayId = in.readString();
        this.gatewayName = in.readString();
        this.unreadCount = in.readInt();
        this.timestamp = in.readLong();
        this.detail = in.readString();
    }

    public static final Creator<NotificationItem> CREATOR = new Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel source) {
            return new NotificationItem(source);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    // Shows only the time for today's entries, otherwise the date.
    private String formatTimestamp(long timestamp) {
        if (CalendarHelper.getStartOfDay(System.currentTimeMillis())
                == CalendarHelper.getStartOfDay(timestamp)) {
            return timeFormat.format(new Date(timestamp));
        }

        return dateFormat.format(new Date(timestamp));
    }

    public void setGatewayInfo(String name, String gatewayName) {
        this.name = name;
        this.gatewayName = gatewayName;
    }

    public String getAccessoryId() {
        return accessoryId;
    }

    public void setAccessoryId(String accessoryId) {
        this.accessoryId = accessoryId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public int compareTo(NotificationItem o) {
        if (o.timestamp > this.timestamp) {
            return 1;
        } else if (o.timestamp < this.timestamp) {
            return -1;
        } else {
            return 0;
        }
    }
}
