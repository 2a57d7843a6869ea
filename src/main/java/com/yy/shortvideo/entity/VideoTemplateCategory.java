/*
 * Plain holder tying a category name and cover path to its list of templates.
 */
package com.yy.shortvideo.entity;

import java.util.List;

/**
 * A template category: its name, the asset path of its cover and its templates.
 */
public class VideoTemplateCategory {

    private String name;
    private String path;
    private List<VideoTemplate> templateList;

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Null until setTemplateList is called; the list is kept as passed in, not copied.
     */
    public List<VideoTemplate> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<VideoTemplate> templateList) {
        this.templateList = templateList;
    }
}
