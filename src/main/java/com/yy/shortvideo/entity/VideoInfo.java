/*
 * Describes one video from two sides: the remote one (vid, URLs, title, tag, publish time) and the
 * local one (file paths, client id, upload status, cover frame time). It is Parcelable, so it can
 * be passed between Android components. writeToParcel and CREATOR.createFromParcel handle the same
 * sixteen values in one fixed order, so a new field must be added at the same position in both.
 * Apart from that the class is plain getters and setters with no checks.
 */
package com.yy.shortvideo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.shortvideo.model.ShareModel;

import java.util.ArrayList;

public class VideoInfo implements Parcelable {
    /**
     * These are the values used for status, but setStatus accepts any int, so nothing restricts
     * status to these five.
     */
    public static final int VIDEO_STATUS_WAITINGUPLOAD = 0;
    public static final int VIDEO_STATUS_UPLOADERROR = 1;
    public static final int VIDEO_STATUS_UPLOADSUCCESS = 2;
    public static final int VIDEO_STATUS_UPLOADING = 3;
    public static final int VIDEO_STATUS_JSONERROR = 4;

    /**
     * String fields start as empty strings, so a fresh instance prints and parcels without nulls;
     * setters and Parcel reads can still store null.
     */
    private String vid = "";
    private String frontPageUrl = "";
    private String title = "";
    private String userUploadTitle = "";
    private String tag = "";
    private String videoUrl = "";
    private String publishTime = "";
    /**
     * width, height and duration default to 0 until set; nothing here fixes a unit for duration.
     */
    private int width;
    private int height;
    private int duration;

    private String frontPageLocalPath = "";
    private String videoLocalPath = "";
    /**
     * clientVideoId and status are both written to the parcel, but status is left out of toString.
     */
    private int clientVideoId;
    private int status;
    /**
     * Cover frame time in microseconds.
     */
    private long frontPageTime;
    /**
     * Stays null until set; the getter hands out this same list, so changes a caller makes to it
     * show up here.
     */
    protected ArrayList<ShareModel.ShareType> shareTypes;

    public ArrayList<ShareModel.ShareType> getShareTypes() {
        return shareTypes;
    }

    public void setShareTypes(ArrayList<ShareModel.ShareType> shareTypes) {
        this.shareTypes = shareTypes;
    }

    public long getFrontPageTime() {
        return frontPageTime;
    }

    public void setFrontPageTime(long frontPageTime) {
        // microseconds; Parcel and database reads hand the stored value back unchanged
        this.frontPageTime = frontPageTime;
    }

    public int getClientVideoId() {
        return clientVideoId;
    }

    public void setClientVideoId(int clientVideoId) {
        this.clientVideoId = clientVideoId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getFrontPageUrl() {
        return frontPageUrl;
    }

    public void setFrontPageUrl(String frontPageUrl) {
        this.frontPageUrl = frontPageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserUploadTitle() {
        return userUploadTitle;
    }

    public void setUserUploadTitle(String userUploadTitle) {
        this.userUploadTitle = userUploadTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPublishTime(){
        return publishTime;
    }

    public void setPublishTime(String publishTime){
        this.publishTime = publishTime;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFrontPageLocalPath() {
        return frontPageLocalPath;
    }

    public void setFrontPageLocalPath(String frontPageLocalPath) {
        this.frontPageLocalPath = frontPageLocalPath;
    }

    public String getVideoLocalPath() {
        return videoLocalPath;
    }

    public void setVideoLocalPath(String videoLocalPath) {
        this.videoLocalPath = videoLocalPath;
    }


    /**
     * Leaves out status, frontPageTime and shareTypes, so two instances that differ only in those
     * print the same.
     */
    @Override
    public String toString() {
        return "VideoInfo{" +
                "vid='" + vid + '\'' +
                ", frontPageUrl='" + frontPageUrl + '\'' +
                ", title='" + title + '\'' +
                ", userUploadTitle='" + userUploadTitle + '\'' +
                ", tag='" + tag + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", publishTime='" + publishTime + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", frontPageLocalPath='" + frontPageLocalPath + '\'' +
                ", videoLocalPath='" + videoLocalPath + '\'' +
                ", clientVideoId=" + clientVideoId +
                '}';
    }

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with createFromParcel: three ints, seven strings, two ints,
        // two strings, a long, then the list. Swapping two writes of the same type, for example
        // height and width, would silently swap those values on the reading side.
        dest.writeInt(duration);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(vid);
        dest.writeString(videoUrl);
        dest.writeString(title);
        dest.writeString(userUploadTitle);
        dest.writeString(frontPageUrl);
        dest.writeString(publishTime);
        dest.writeString(tag);
        dest.writeInt(status);
        dest.writeInt(clientVideoId);
        dest.writeString(frontPageLocalPath);
        dest.writeString(videoLocalPath);
        dest.writeLong(frontPageTime);
        // writeList writes each enum element as a generic value, so the reader below needs
        // ShareType's class loader to rebuild them.
        dest.writeList(shareTypes);
    }

    static public final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }

        @Override
        public VideoInfo createFromParcel(Parcel source) {
            // Starts from a fresh instance whose defaults are all overwritten by the reads below,
            // in the same order writeToParcel wrote them.
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setDuration(source.readInt());
            videoInfo.setHeight(source.readInt());
            videoInfo.setWidth(source.readInt());
            videoInfo.setVid(source.readString());
            videoInfo.setVideoUrl(source.readString());
            videoInfo.setTitle(source.readString());
            videoInfo.setUserUploadTitle(source.readString());
            videoInfo.setFrontPageUrl(source.readString());
            videoInfo.setPublishTime(source.readString());
            videoInfo.setTag(source.readString());
            videoInfo.setStatus(source.readInt());
            videoInfo.setClientVideoId(source.readInt());
            videoInfo.setFrontPageLocalPath(source.readString());
            videoInfo.setVideoLocalPath(source.readString());
            videoInfo.setFrontPageTime(source.readLong());
            // readArrayList returns an untyped ArrayList, which is assigned here without a check;
            // the class loader passed in is the one able to load ShareType.
            videoInfo.setShareTypes(source.readArrayList(ShareModel.ShareType.class.getClassLoader()));
            return videoInfo;
        }
    };
}
