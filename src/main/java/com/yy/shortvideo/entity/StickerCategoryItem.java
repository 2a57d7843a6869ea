/*
 * Groups sticker ids under a category name and id; ids are appended one at a time and kept in the
 * order they were added, duplicates included.
 */
package com.yy.shortvideo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker category: its name and the ids of its stickers, in config order.
 */
public class StickerCategoryItem {

    private String categoryName;
    private Integer categoryId;
    private final List<Integer> stickerIds = new ArrayList<Integer>();

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void addSticker(Integer id) {
        stickerIds.add(id);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this category.
     */
    public List<Integer> getStickerIds() {
        return stickerIds;
    }
}
