/*
 * Carries one recorded segment: its video file path, its audio file path, its duration, the audio
 * duration and the audio start position. It is Parcelable, so it can be passed between Android
 * components. writeToParcel and createFromParcel must use the same order: an int, two strings,
 * then two ints.
 */
package com.yy.shortvideo.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoSegment implements Parcelable{

    private String videoPath;
    private String audioPath;
    /**
     * duration is kept apart from audioDuration, so the video and audio lengths can differ; both
     * default to 0.
     */
    private int duration;

    private int audioDuration;
    private int audioStartPos;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Stores the value unchanged; nothing here converts it or checks its unit or sign.
     */
    public void setDuration(int durationInMs) {
        this.duration = durationInMs;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    public int getAudioStartPos() {
        return audioStartPos;
    }

    public void setAudioStartPos(int audioStartPos) {
        this.audioStartPos = audioStartPos;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // createFromParcel reads in this same order. For example, moving only audioStartPos before
        // audioDuration here would swap the two values when they are read back.
        parcel.writeInt(duration);
        parcel.writeString(videoPath);
        parcel.writeString(audioPath);
        parcel.writeInt(audioDuration);
        parcel.writeInt(audioStartPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static public final Parcelable.Creator<VideoSegment> CREATOR = new Parcelable.Creator<VideoSegment>() {

        @Override
        public VideoSegment[] newArray(int size) {
            return new VideoSegment[size];
        }

        @Override
        public VideoSegment createFromParcel(Parcel in) {
            VideoSegment videoSegment = new VideoSegment();
            videoSegment.setDuration(in.readInt());
            videoSegment.setVideoPath(in.readString());
            videoSegment.setAudioPath(in.readString());
            videoSegment.setAudioDuration(in.readInt());
            videoSegment.setAudioStartPos(in.readInt());
            return videoSegment;
        }
    };
}
