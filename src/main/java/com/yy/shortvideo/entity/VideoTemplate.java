/*
 * Describes one template as plain fields plus a sticker list that is created with the object and
 * only grows through addSticker; nothing here checks the filter id range or the paths.
 */
package com.yy.shortvideo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A style template: its thumbnail, music, filter (0 keeps the current one, else 1001-1008) and
 * stickers. getStickers() is never null.
 */
public class VideoTemplate {

    private int id;
    private String name;
    private String thumbnailPath;
    private String musicPath;
    private int filterId;
    /**
     * Final and created with the object, which is why getStickers can never return null.
     */
    private final List<Sticker> stickers = new ArrayList<Sticker>();

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public void addSticker(Sticker sticker) {
        stickers.add(sticker);
    }

    /**
     * Returns the live list, not a copy; callers that add to it change the template.
     */
    public List<Sticker> getStickers() {
        return stickers;
    }
}
