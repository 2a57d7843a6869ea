/*
 * Plain holder for one track. The same fields serve both sources, and url is read as an asset path
 * or a file path depending on where the track came from.
 */
package com.yy.shortvideo.entity;

/**
 * A music track: from the dubbing config (url and coverUrl are asset paths) or from the device's
 * media store (url is an absolute file path).
 */
public class MusicInfo {

    private Integer id;
    private Integer cid;
    private String title;
    private String url;
    private String coverUrl;
    private int duration;

    /**
     * Boxed, so null until setId is called, unlike duration, which defaults to 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCid(Integer cid) {
        this.cid = cid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
