/*
 * Keeps the list of filter descriptions, builds and caches one video filter per filter id, and
 * draws frames with whichever filter is current. currentFilter holds either an id or a list index
 * offset by 1000. drawFrame resolves it through getVideoFilter on every frame, so a value with no
 * matching filter draws nothing and settles at 1000. Cached filters persist until release destroys
 * them; the description list is never cleared.
 */
package com.yy.shortvideo.model;

import com.yy.shortvideo.entity.Filter;
import com.yy.shortvideo.filters.videofilter.VideoBaseFilter;
import com.yy.shortvideo.filters.videofilter.VideoCurveFilter;
import com.yy.shortvideo.filters.videofilter.VideoGrayFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterManager {
    private static final String TAG = "FilterManager";
    private static FilterManager mInstance = null;

    private List<Filter> filters;

    private Map<Integer, VideoBaseFilter> videoCurveFilterMap;

    /**
     * 1000 means no filter, and 1000 plus n refers to the n-th added filter, counting from 1.
     */
    private int currentFilter;

    private FilterManager() {
        filters = new ArrayList<>();
        videoCurveFilterMap = new HashMap<>();
        currentFilter = 0;
    }

    public static FilterManager getInstance() {
        if (mInstance == null) {
            mInstance = new FilterManager();
        }

        return mInstance;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    /**
     * For example, after setCurrentFilter(2), currentFilter is 1002 and this returns the name of
     * the second added filter.
     */
    public String getCurrentFilterName() {
        // filter indices are stored offset by 1000
        int index = currentFilter - 1000;
        if (index == 0) {
            return "";
        }
        return filters.get(index - 1).getName();
    }

    /**
     * On first request for an id, builds a curve filter if the filter has RGB data and a gray
     * filter otherwise, then initializes and caches it. On a hit or a build, currentFilter becomes
     * filterId. An unknown id returns null and resets currentFilter to 1000, no filter.
     */
    public VideoBaseFilter getVideoFilter(int filterId) {
        VideoBaseFilter filter = null;
        if(!videoCurveFilterMap.containsKey(filterId)) {
            for (Filter filterData : filters) {
                if (filterData.getId() == filterId) {
                    if (filterData.getData() != null) {
                        filter = new VideoCurveFilter(false);
                        ((VideoCurveFilter) filter).setRgbData(filterData.getData());
                    } else {
                        filter = new VideoGrayFilter(false);
                    }
                    break;
                }
            }
            if (filter != null) {
                filter.init();
                videoCurveFilterMap.put(filterId, filter);
                currentFilter = filterId;
            } else {
                currentFilter = 1000;
            }
        } else {
            currentFilter = filterId;
            filter = videoCurveFilterMap.get(filterId);
        }
        return filter;
    }

    public void setCurrentFilter(int filterIndex) {
        currentFilter = filterIndex + 1000;
    }

    public void setCurrentFilterById(int filterId) {
        currentFilter = filterId;
    }

    /**
     * Projection and frame size are passed before every draw, so the same cached filter receives
     * frames of whatever size arrives.
     */
    public void drawFrame(ByteBuffer byteBuffer, int width, int height) {
        VideoBaseFilter baseFilter = getVideoFilter(currentFilter);
        if (baseFilter != null) {
            baseFilter.initProjection(width, height);
            baseFilter.updateFrameSize(width, height);
            baseFilter.drawFrame(byteBuffer, width, height);
        }
    }

    /**
     * Destroys every cached filter and empties the cache. The next getVideoFilter call for any id
     * then builds and inits a new filter.
     */
    public void release() {
        for (VideoBaseFilter baseFilter : videoCurveFilterMap.values()) {
            baseFilter.destroy();
        }

        videoCurveFilterMap.clear();
    }


    /**
     * Counts the filter descriptions added so far, not the cached video filters.
     */
    public int getFilterCount() {
        return filters == null ? 0 : filters.size();
    }
}
