/*
 * Plain holder for one filter's parsed config; the curves are a list of PointF arrays, one array
 * per curve.
 */
package com.yy.shortvideo.entity;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * A colour filter from the filter config: its category, id, name and the curves read from its
 * .acv file (null for a filter without curves).
 */
public class Filter {

    private Integer cId;
    private Integer id;
    private String name;
    private ArrayList<PointF[]> data;

    public void setCId(Integer cId) {
        this.cId = cId;
    }

    /**
     * Unboxes id, so calling it before setId, or after setId(null), throws NullPointerException.
     */
    public int getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<PointF[]> getData() {
        return data;
    }

    public void setData(ArrayList<PointF[]> data) {
        this.data = data;
    }
}
