/*
 * Plain mutable holder for one sticker's data, filled field by field through its setters with no
 * checks; the int sizes and position default to 0 and the boxed and String fields to null.
 * VideoTemplate collects these in its sticker list.
 */
package com.yy.shortvideo.entity;

/**
 * A sticker from the watermark config. path is the asset folder of its PNG frames (or the .gif
 * file); x and y are its centre and width and height its size, on the 480x480 video frame.
 */
public class Sticker {

    /**
     * Boxed, so it stays null until setId is called; the class declares no getter for it.
     */
    private Integer id;
    private Integer cid;
    private String name;
    private String path;
    private String thumbnailUrl;
    private Integer pngFrameRate;
    private int width;
    private int height;
    /**
     * x and y mark the centre, so a 100 x 60 sticker at (240, 240) covers 190..290 on x and
     * 210..270 on y of the frame.
     */
    private int x;
    private int y;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCid() {
        return cid;
    }

    public void setCid(Integer cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getPngFrameRate() {
        return pngFrameRate;
    }

    public void setPngFrameRate(Integer pngFrameRate) {
        this.pngFrameRate = pngFrameRate;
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

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
