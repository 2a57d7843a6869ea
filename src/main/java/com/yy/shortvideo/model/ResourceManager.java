/*
 * Loads four JSON asset configs (music, stickers, filters, templates) on separate background
 * threads and turns their parsed map trees into entity objects held by one shared instance. Each
 * loader thread stores its parsed list in a field and posts a message to dataHandler. The handler
 * counts the loads that succeeded and, once the count reaches four, starts one more thread that
 * builds stickers, then filters, then templates; templates copy stickers and look up music, so
 * that order matters. Music info is built on the handler's thread as soon as its config arrives.
 * Sticker positions come from parseLocation, which writes into the shared mInit_* fields; every
 * caller reads those fields and then resets them to zero.
 */
package com.yy.shortvideo.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;

import com.yy.shortvideo.entity.Filter;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.entity.StickerCategoryItem;
import com.yy.shortvideo.entity.VideoTemplate;
import com.yy.shortvideo.entity.VideoTemplateCategory;
import com.yy.shortvideo.utils.JsonFileUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.RgbCurveFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceManager {

    /**
     * Created lazily by getInstance under mSyncObj and returned to every caller after that.
     */
    private static ResourceManager mInstance;

    /**
     * One lock guards both creating the instance and the check-and-set of mStartInit.
     */
    private static Object mSyncObj = new Object();

    /**
     * Assigned on every initOnlyOnce call, even after loading has started. parseLocation and
     * initFilterList open assets through it, so initOnlyOnce must run before any of them.
     */
    private Context mContextForAssets;

    /**
     * Parsed music config: a list of category maps, each holding a "dubbingDetails" list. The
     * other three mData_* fields follow the same pattern with their own detail keys, and each
     * stays null if parsing failed.
     */
    private List<Map<String, Object>> mData_music;

    private List<Map<String, Object>> mData_sticker;

    private List<Map<String, Object>> mData_filter;

    private List<Map<String, Object>> mData_template;

    /**
     * Set to true only by the build thread in applyAll, after stickers, filters and templates have
     * all been built. It is never reset.
     */
    private boolean mInitDone = false;

    /**
     * Makes initOnlyOnce start the loader threads once per process; nothing sets it back to false.
     */
    private boolean mStartInit = false;

    /**
     * Counts configs whose parsed data was non-null. The build starts only when it equals 4, so
     * one config that fails to parse means the build never runs.
     */
    private AtomicInteger mConfigsRead = new AtomicInteger();

    // temporary location for parsing sticker
    private int mInit_x = 0;
    /**
     * parseLocation leaves its result in these four fields. It measures the image only for a width
     * or height that is still 0, so callers must zero them after each use, or the next sticker
     * would inherit the previous size.
     */
    private int mInit_y = 0;
    private int mInit_w = 0;
    private int mInit_h = 0;

    private String MUSIC_SRC_PREFIX = "music" + File.separator;
    private String TEMPLATE_COVER_PREFIX = "template" + File.separator;
    private String STICKER_PREFIX = "sticker" + File.separator;
    private String FILTER_PREFIX = "filter" + File.separator;

    /**
     * Maps a category name to its music list, filled by generateMusicInfo. Two categories with the
     * same name leave only the later list.
     */
    private Map<String, List<MusicInfo>> mMusicInfoMap = new HashMap<String, List<MusicInfo>>();

    /**
     * Asset file names that JsonFileUtil.getJsonString reads through the given context.
     */
    private final String CFG_MUSIC = "sv_video_dubbing_config.json";
    private final String CFG_STICKER = "sv_video_watermark_config.json";
    private final String CFG_TEMPLATE = "sv_video_template_config.json";
    private final String CFG_FILTER = "sv_video_filter_config.json";

    /**
     * Message codes. Each loader thread posts exactly one, and dataHandler switches on it.
     */
    private final int MUSIC_CFG = 0x01;
    private final int STICKER_CFG = 0x02;
    private final int TEMPLATE_CFG = 0x03;
    private final int FILTER_CFG = 0x04;


    /**
     * Stickers keyed by watermarkId, built from the config. getSticker hands out copies, so
     * repositioning a template's sticker leaves these untouched. A repeated id keeps only the
     * later entry.
     */
    private final Map<Integer, Sticker> mStickers = new HashMap<Integer, Sticker>();

    /**
     * Filters keyed by filterId. Each one is also registered with FilterManager while it is being
     * built.
     */
    private final Map<Integer, Filter> mFilters = new HashMap<Integer, Filter>();

    /**
     * Filled once by initStickerList, one item per sticker category, in config order.
     */
    private final List<StickerCategoryItem> mStickerCategoryList = new ArrayList<StickerCategoryItem>();

    /**
     * Filled once by initTemplate, one entry per template category.
     */
    private final List<VideoTemplateCategory> mStyleTemplateList = new ArrayList<VideoTemplateCategory>();

    // reference display size that the sticker location configs are based on
    private final int mDefaultDisplayWidth = 480;
    /**
     * Every sticker x/y is a centre point on this 480 by 480 grid; a centred sticker, for example,
     * gets x = y = 240.
     */
    private final int mDefaultDisplayHeight = 480;
    private final float ratio = 1.5f;
    private final boolean configWatermarkConvertion = true;




    /**
     * Takes the lock on every call, so concurrent first calls still create only one instance.
     */
    public static ResourceManager getInstance() {
        synchronized (mSyncObj) {
            if (mInstance == null) {
                mInstance = new ResourceManager();
            }
        }
        return mInstance;
    }

    /**
     * The instance holds no data until initOnlyOnce has run and all four configs have loaded.
     */
    private ResourceManager() {
    }

    /**
     * Stays false forever if any config fails, because the counter never reaches 4. While it is
     * false, the getters may return empty or partly filled collections.
     */
    public boolean isInitDone() {
        return mInitDone;
    }

    /**
     * The four loaders run in parallel and may finish in any order; the counter in dataHandler
     * decides when everything is ready. Later calls only replace mContextForAssets and return.
     */
    public void initOnlyOnce(Context context) {
        mContextForAssets = context;

        synchronized (mSyncObj) {
            if (mStartInit) {
                return;
            }
            mStartInit = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. The field is assigned before the message is posted,
                // and the handler reads it only when that message arrives.
                String jsonStr = JsonFileUtil.getJsonString(context, CFG_MUSIC);
                mData_music = JsonFileUtil.getMusicData(jsonStr);
                Message message = new Message();
                message.what = MUSIC_CFG;
                dataHandler.sendMessage(message);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = JsonFileUtil.getJsonString(context, CFG_STICKER);
                mData_sticker = JsonFileUtil.getWatermarkData(jsonStr);
                Message message = new Message();
                message.what = STICKER_CFG;
                dataHandler.sendMessage(message);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = JsonFileUtil.getJsonString(context, CFG_FILTER);
                mData_filter = JsonFileUtil.getFilterData(jsonStr);
                Message message = new Message();
                message.what = FILTER_CFG;
                dataHandler.sendMessage(message);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = JsonFileUtil.getJsonString(context, CFG_TEMPLATE);
                mData_template = JsonFileUtil.getTemplateData(jsonStr);
                Message message = new Message();
                message.what = TEMPLATE_CFG;
                dataHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first creates the
     * instance through getInstance. That thread therefore needs a Looper, and every handleMessage
     * call runs on it, one message at a time.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Music info is generated here before applyAll is called. Whatever order the
                // configs arrive in, mMusicInfoMap is therefore complete before the build thread
                // starts and initTemplate looks up dubbing ids.
                case MUSIC_CFG :
                    if (mData_music != null) {
                        mConfigsRead.incrementAndGet();
                        generateMusicInfo();
                        applyAll();
                    } else {
                        Log.e("Error", "Error Reading Json Config: " + CFG_MUSIC);
                    }
                    break;
                case STICKER_CFG :
                    if (mData_sticker != null) {
                        mConfigsRead.incrementAndGet();
                        applyAll();
                    } else {
                        Log.e("Error", "Error Reading Json Config: " + CFG_STICKER);
                    }
                    break;
                case TEMPLATE_CFG :
                    if (mData_template != null) {
                        mConfigsRead.incrementAndGet();
                        applyAll();
                    } else {
                        Log.e("Error", "Error Reading Json Config: " + CFG_TEMPLATE);
                    }
                    break;
                case FILTER_CFG :
                    if (mData_filter != null) {
                        mConfigsRead.incrementAndGet();
                        applyAll();
                    } else {
                        Log.e("Error", "Error Reading Json Config: " + CFG_FILTER);
                    }
                    break;
                default :
                    Log.e("Error", "unexpected configuration!");
                    break;
            }
        }
    };

    /**
     * Builds one StickerCategoryItem per category and one Sticker per entry in "watermarkDetails".
     * The numeric fields must be Integers, and the detail and frame lists must be present, or the
     * casts and size() calls throw.
     */
    private void initStickerList() {
        if (mData_sticker != null) {
            int size = mData_sticker.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_sticker.get(i);
                StickerCategoryItem item = new StickerCategoryItem();
                item.setCategoryName((String)map.get("categoryName"));
                item.setCategoryId((Integer)map.get("categoryId"));
                List<Map<String, Object>> details = (List<Map<String, Object>>) map.get("watermarkDetails");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    Sticker sticker = new Sticker();
                    Integer id = (Integer)dmap.get("watermarkId");
                    sticker.setId(id);
                    Integer cId = (Integer)dmap.get("categoryId");
                    sticker.setCid(cId);
                    sticker.setName((String)dmap.get("watermarkName"));
                    // Per-sticker asset folder; for example, category 3 and sticker 12 give
                    // "sticker/3/12/".
                    String localPath = STICKER_PREFIX + cId.toString() + File.separator + id.toString() + File.separator;
                    String thumbnailUrl = localPath + dmap.get("thumbnailUrl");
                    sticker.setPath(thumbnailUrl);
                    sticker.setPngFrameRate((Integer)dmap.get("localPNGFrameRate"));
                    sticker.setThumbnailUrl(thumbnailUrl);

                    List<String> wms = (List<String>)dmap.get("localPNGWatermarks");
                    int wmidSize = wms.size();
                    String[] path = new String[wmidSize];
                    for (int ki = 0; ki < wmidSize; ki++) {
                        path[ki] = localPath + wms.get(ki);
                    }
                    // For example, a thumbnail "a.gif" leaves the path "sticker/3/12/a.gif", while
                    // "a.png" sets the path to the folder "sticker/3/12" with no trailing
                    // separator.
                    if (thumbnailUrl.toLowerCase().endsWith(".gif")) {
                        sticker.setPath(thumbnailUrl);
                    } else {
                        sticker.setPath(STICKER_PREFIX + cId.toString() + File.separator + id.toString());
                    }

                    String cfg = (String)dmap.get("locationConfig");
                    // When the location string is empty, or leaves width or height unset,
                    // parseLocation measures the thumbnail asset to get the size.
                    parseLocation(cfg, thumbnailUrl); // path can be thumbnailUrl only, unless it's a image sequence
                    sticker.setWidth(mInit_w);
                    sticker.setHeight(mInit_h);
                    sticker.setX(mInit_x);
                    sticker.setY(mInit_y);
                    // reset all the temporary parameters
                    mInit_w = 0;
                    mInit_h = 0;
                    mInit_x = 0;
                    mInit_y = 0;

                    // Registers the sticker both in the id map and in its category item, which
                    // stores only the id.
                    mStickers.put(id, sticker);
                    item.addSticker(id);
                }
                mStickerCategoryList.add(item);
            }
        }
    }

    /**
     * Creates one Filter per entry in each category's "filterDetails". An empty "localFilter"
     * leaves the curve data null. Otherwise RGB curves are read from
     * "filter/<categoryId>/<localFilter>", for example "filter/2/warm.txt" for category 2.
     * "localFilter" must be present, since isEmpty is called on it directly.
     */
    private void initFilterList() {
        if (mData_filter != null) {
            int size = mData_filter.size();
            for (int i = 0; i < size; i++) {
                List<Map<String, Object>> details = (List<Map<String, Object>>) mData_filter.get(i).get("filterDetails");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    Filter filter = new Filter();
                    Integer cId = (Integer) dmap.get("categoryId");
                    filter.setCId(cId);
                    Integer id = (Integer) dmap.get("filterId");
                    filter.setId(id);
                    String name = (String) dmap.get("filterName");
                    filter.setName(name);
                    String localName = (String) dmap.get("localFilter");
                    if (localName.isEmpty()) {
                        filter.setData(null);
                    } else {
                        String path = FILTER_PREFIX + cId.toString() + File.separator + localName;
                        ArrayList<PointF[]> curveData = RgbCurveFileUtil.getRgbData(mContextForAssets, path);
                        filter.setData(curveData);
                    }
                    mFilters.put(id, filter);
                    // Every filter is also handed to the FilterManager singleton as it is built,
                    // in config order.
                    FilterManager.getInstance().addFilter(filter);
                }
            }
        }
    }


    /**
     * Must run after initStickerList and after generateMusicInfo, because it copies stickers from
     * mStickers and resolves dubbing ids to music paths. Covers resolve to
     * "template/<thumbnailUrl>.png".
     */
    private void initTemplate() {
        if (mData_template != null) {
            int size = mData_template.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_template.get(i);
                VideoTemplateCategory category = new VideoTemplateCategory();
                category.setName((String) map.get("categoryName"));
                String tn = (String) map.get("thumbnailUrl");
                category.setPath(TEMPLATE_COVER_PREFIX + tn + ".png");
                List<Map<String, Object>> details = (List<Map<String, Object>>)map.get("templateDetails");
                int dlength = details.size();
                List<VideoTemplate> templist = new ArrayList<VideoTemplate>();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    VideoTemplate template = new VideoTemplate();
                    int tplId = (Integer)dmap.get("templateId");
                    template.setId(tplId);
                    template.setName((String)(dmap.get("templateName")));
                    template.setThumbnailPath(TEMPLATE_COVER_PREFIX + dmap.get("thumbnailUrl") + ".png");
                    // An unknown dubbingId leaves the template's music path unset rather than
                    // failing.
                    int mid = (Integer)dmap.get("dubbingId");
                    if (getMusicInfoWithId(mid) != null) {
                        template.setMusicPath(getMusicInfoWithId(mid).getUrl());
                    }

                    int filterId = (Integer)dmap.get("videoFilter");
                    template.setFilterId(filterId);
                    // "templateLocation" is matched to "watermarkIdAry" by index, so when it is
                    // present and non-empty it must be at least as long as the id list.
                    List<Integer> wmIDs = (List<Integer>)dmap.get("watermarkIdAry");
                    List<String> wmLocation = (List<String>)dmap.get("templateLocation");
                    int wmidSize = wmIDs.size();
                    for (int ki = 0; ki < wmidSize; ki++) {
                        if (wmLocation != null && wmLocation.size() > 0) {
                            if (wmLocation.get(ki).isEmpty()) {
                                // An empty location entry adds the shared sticker object itself,
                                // not a copy; this is null if the id is unknown.
                                template.addSticker(mStickers.get(wmIDs.get(ki)));
                            } else {
                                // A location override works on a copy, so the shared sticker in
                                // mStickers keeps its own position. An unknown id is skipped.
                                Sticker newLocSticker = getSticker(wmIDs.get(ki));
                                if (newLocSticker == null) {
                                    continue;
                                }
                                String loc = wmLocation.get(ki);
                                parseLocation(loc, newLocSticker.getThumbnailUrl());
                                newLocSticker.setWidth(mInit_w);
                                newLocSticker.setHeight(mInit_h);
                                newLocSticker.setX(mInit_x);
                                newLocSticker.setY(mInit_y);
                                // reset all the temporary parameters
                                mInit_w = 0;
                                mInit_h = 0;
                                mInit_x = 0;
                                mInit_y = 0;
                                template.addSticker(newLocSticker);
                            }
                        } else {
                            template.addSticker(mStickers.get(wmIDs.get(ki)));
                        }
                    }
                    templist.add(template);
                }
                category.setTemplateList(templist);

                mStyleTemplateList.add(category);

            }
        }

    }

    /**
     * Returns the live list, not a snapshot; it is empty until the build thread has added to it.
     */
    public List<StickerCategoryItem> getStickerCategoryList() {
        return mStickerCategoryList;
    }

    public List<VideoTemplateCategory> getStyleTemplateList() {
        return mStyleTemplateList;
    }

    /**
     * Returns a new Sticker carrying the stored id, category, size, position, path, name, frame
     * rate and thumbnail, or null when the id is unknown. Callers may change the copy freely.
     */
    public Sticker getSticker(Integer id) {
        Sticker foundSticker = mStickers.get(id);
        Sticker sticker = null;
        if (foundSticker != null) {
            sticker = new Sticker();
            sticker.setId(id);
            sticker.setCid(foundSticker.getCid());
            sticker.setWidth(foundSticker.getWidth());
            sticker.setHeight(foundSticker.getHeight());
            sticker.setPath(foundSticker.getPath());
            sticker.setName(foundSticker.getName());
            sticker.setPngFrameRate(foundSticker.getPngFrameRate());
            sticker.setThumbnailUrl(foundSticker.getThumbnailUrl());
            sticker.setX(foundSticker.getX());
            sticker.setY(foundSticker.getY());
        }
        return sticker;
    }

    /**
     * Called after each successful config on the handler thread. The counter rises once per
     * config, so only the call that sees 4 starts the build thread.
     */
    private void applyAll() {

        if (mConfigsRead.get() == 4) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initStickerList();
                    initFilterList();
                    initTemplate();
                    mInitDone = true;
                }
            }).start();

        }
    }

    private void templateToString() {
        Log.e("Entry", "dataToString");
        if (mData_template != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("\n");
            int size = mData_template.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_template.get(i);
                buf.append("categoryId: " + map.get("categoryId") + "\n");
                buf.append("thumbnailUrl: " + map.get("thumbnailUrl") + "\n");
                buf.append("categoryName: " + map.get("categoryName") + "\n");
                List<Map<String, Object>> details = (List<Map<String, Object>>)map.get("templateDetails");
                buf.append("templateDetails: [\n");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    buf.append("templateId: " + dmap.get("templateId") + "\n");
                    buf.append("categoryId: " + dmap.get("categoryId") + "\n");
                    buf.append("templateName: " + dmap.get("templateName") + "\n");
                    buf.append("dubbingId: " + dmap.get("dubbingId") + "\n");
                    buf.append("videoFilter: " + dmap.get("videoFilter") + "\n");
                    buf.append("watermarkIdAry: [");
                    List<Integer> wmIDs = (List<Integer>)dmap.get("watermarkIdAry");
                    int wmidSize = wmIDs.size();
                    for (int k = 0; k < wmidSize; k++) {
                        buf.append(wmIDs.get(k) + ",");
                    }
                    buf.append("] \n");

                }
                buf.append(" \n] \n");
            }
            Log.e("XXXXXXX", buf.toString());
        }

    }


    private void stickerToString() {
        Log.e("XXXXXXX", "stickerToString()");
        if (mData_sticker != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("\n");
            int size = mData_sticker.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_sticker.get(i);
                buf.append("categoryId: " + map.get("categoryId") + "\n");
                buf.append("categoryName: " + map.get("categoryName") + "\n");
                List<Map<String, Object>> details = (List<Map<String, Object>>)map.get("watermarkDetails");
                buf.append("watermarkDetails: [\n");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    buf.append("watermarkId: " + dmap.get("watermarkId") + "\n");
                    buf.append("categoryId: " + dmap.get("categoryId") + "\n");
                    buf.append("watermarkName: " + dmap.get("watermarkName") + "\n");
                    buf.append("thumbnailUrl: " + dmap.get("thumbnailUrl") + "\n");
                    buf.append("localPNGFrameRate: " + dmap.get("localPNGFrameRate") + "\n");
                    buf.append("locationConfig: " + dmap.get("locationConfig") + "\n");
                    buf.append("localPNGWatermarks: [ \n");
                    List<String> wmIDs = (List<String>)dmap.get("localPNGWatermarks");
                    int wmidSize = wmIDs.size();
                    for (int k = 0; k < wmidSize; k++) {
                        buf.append(wmIDs.get(k) + ", \n");
                    }
                    buf.append("] \n");

                }
                buf.append(" \n] \n");
            }
            Log.e("XXXXXXX", "length = " + buf.length());
            Log.e("XXXXXXX", buf.toString());
        }

    }

    private StringBuffer musicToString() {
        StringBuffer buf = null;
        if (mData_music != null) {
            buf = new StringBuffer();
            buf.append("\n");
            int size = mData_music.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_music.get(i);
                buf.append("categoryId: " + map.get("categoryId") + "\n");
                buf.append("categoryName: " + map.get("categoryName") + "\n");
                List<Map<String, Object>> details = (List<Map<String, Object>>)map.get("dubbingDetails");
                buf.append("dubbingDetails: [\n");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    buf.append("dubbingId: " + dmap.get("dubbingId") + "\n");
                    buf.append("categoryId: " + dmap.get("categoryId") + "\n");
                    buf.append("dubbingName: " + dmap.get("dubbingName") + "\n");
                    buf.append("thumbnailUrl: " + dmap.get("thumbnailUrl") + "\n");
                    buf.append("localDubbing: " + dmap.get("localDubbing") + "\n");
                }
                buf.append(" \n] \n");
            }
        }
        return buf;
    }

    /**
     * Groups music by category. For example, category 1, dubbing 5 and localDubbing "a.mp3" give
     * the url "music/1/5/a.mp3", and the cover gets the same prefix with the thumbnail name.
     */
    private void generateMusicInfo() {
        if (mData_music != null) {
            int size = mData_music.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mData_music.get(i);
                List<MusicInfo> ml = new ArrayList<MusicInfo>();
                List<Map<String, Object>> details = (List<Map<String, Object>>)map.get("dubbingDetails");
                int dlength = details.size();
                for (int j = 0; j < dlength; j++) {
                    Map<String, Object> dmap = details.get(j);
                    MusicInfo mi = new MusicInfo();
                    Integer cId = (Integer)dmap.get("categoryId");
                    mi.setCid(cId);
                    Integer id = (Integer)dmap.get("dubbingId");
                    mi.setId(id);
                    mi.setTitle((String)dmap.get("dubbingName"));
                    mi.setCoverUrl(MUSIC_SRC_PREFIX + cId.toString() + File.separator + id.toString() + File.separator + dmap.get("thumbnailUrl"));
                    mi.setUrl(MUSIC_SRC_PREFIX + cId.toString() + File.separator + id.toString() + File.separator + dmap.get("localDubbing"));
                    ml.add(mi);
                }
                mMusicInfoMap.put((String)map.get("categoryName"), ml);
            }
        }
    }

    /**
     * Returns the live map; it is empty until the music config has been handled.
     */
    public Map<String, List<MusicInfo>> getMusicInfo() {
        return mMusicInfoMap;
    }

    /**
     * Scans all categories in HashMap iteration order and returns the first match. If the same id
     * appears in two categories, which one is returned is unspecified; null means no match.
     */
    private MusicInfo getMusicInfoWithId(int id) {
        if (mMusicInfoMap != null) {
            for (List<MusicInfo> il : mMusicInfoMap.values()) {
                int size = il.size();
                for (int i = 0; i < size; i++) {
                    if (il.get(i).getId() == id) {
                        return il.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the live map, which fills while the build thread runs initFilterList.
     */
    public Map<Integer, Filter> getFilters() {
        return mFilters;
    }


    /**
     * Parses a location string of ';'-separated items, each "TAG:text" with a number inside the
     * first "(" and ")". H/V give edge distances, MIDX/MIDY offsets from the centre, and WID/HEI
     * size. configX and configY count horizontal and vertical constraints, and Integer.MIN_VALUE
     * marks one that was not given. lo must be non-null, and every item needs ':' and parentheses,
     * or substring or Integer.valueOf throws.
     */
    private void parseLocation(String lo, String imgPath) {
        int configX = 0;
        int configY = 0;
        int hl = Integer.MIN_VALUE;
        int vt = Integer.MIN_VALUE;
        int mxl = Integer.MIN_VALUE;
        int mya = Integer.MIN_VALUE;
        int hr = Integer.MIN_VALUE;
        int vb = Integer.MIN_VALUE;
        int mxr = Integer.MIN_VALUE;
        int myb = Integer.MIN_VALUE;

        // An empty string centres the image at (240, 240) and takes its size from the asset's
        // bounds; only the header is decoded, not the pixels. A failed open leaves the size at 0.
        if (lo.equals("")) { // we always apply bitmap in center of screen
            // first get dimension of the image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is;
            try {
                is = mContextForAssets.getAssets().open(imgPath);
                BitmapFactory.decodeStream(is, null, options);
                is.close();
                if (mInit_w == 0) mInit_w = options.outWidth;
                if (mInit_h == 0) mInit_h = options.outHeight;
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInit_x = mDefaultDisplayWidth / 2;
            mInit_y = mDefaultDisplayHeight / 2;

        } else {
            String[] items = lo.split(";");
            for (int i = 0; i < items.length; i++) {
                int index = items[i].indexOf(":");
                String tag = items[i].substring(0, index);
                String value = items[i].substring(index + 1);
                int st = value.indexOf("(");
                int ed = value.indexOf(")");
                //process horizontal
                if (tag.equals("H")) {
                    // "SUPER" counts only when it starts at index 2 or later in the text after the
                    // colon; at index 0 or 1 it is read as the other side.
                    if (value.indexOf("SUPER") > 1) { // right horizontal
                        hr = Integer.valueOf(value.substring(st + 1, ed));
                        configX++;
                    } else {
                        hl = Integer.valueOf(value.substring(st + 1, ed));
                        configX++;
                    }
                }
                //process vertical
                if (tag.equals("V")) {
                    if (value.indexOf("SUPER") > 1) { // bottom vertical
                        vb = Integer.valueOf(value.substring(st + 1, ed));
                        configY++;
                    } else {
                        vt = Integer.valueOf(value.substring(st + 1, ed));
                        configY++;
                    }
                }
                //process MIDX
                if (tag.equals("MIDX")) {
                    // With "SUPER" the MIDX value goes to mxl, which is later subtracted from the
                    // centre; without it the value goes to mxr, which is added.
                    if (value.indexOf("SUPER") > 1) {
                        mxl = Integer.valueOf(value.substring(st + 1, ed));
                        configX++;
                    } else {
                        mxr = Integer.valueOf(value.substring(st + 1, ed));
                        configX++;
                    }
                }
                //process MIDY
                if (tag.equals("MIDY")) {
                    if (value.indexOf("SUPER") > 1) {
                        mya = Integer.valueOf(value.substring(st + 1, ed));
                        configY++;
                    } else {
                        myb = Integer.valueOf(value.substring(st + 1, ed));
                        configY++;
                    }
                }
                //process WID
                if (tag.equals("WID")) {
                    mInit_w = Integer.valueOf(value.substring(st + 1, ed));
                }
                //process HEI
                if (tag.equals("HEI")) {
                    mInit_h = Integer.valueOf(value.substring(st + 1, ed));
                }
            }

            // If both MIDX forms are given they should be negatives of each other. A mismatch is
            // only logged, and the later mxr checks win.
            if ((mxl != Integer.MIN_VALUE) && (mxr != Integer.MIN_VALUE)) {
                if (mxl != -mxr) {
                    Log.e("ResourceManager", "configuration conflict.");
                }
            }
            if ((mya != Integer.MIN_VALUE) && (myb != Integer.MIN_VALUE)) {
                if (mya != -myb) {
                    Log.e("ResourceManager", "configuration conflict.");
                }
            }

            // Runs when either axis has at most one constraint. The position is set from that
            // single constraint, and the size from WID/HEI or, failing that, from the image.
            if (configX <= 1 || configY <= 1) { // could have possible configurations for position
                // first get dimension of the image
                if (mInit_w == 0 || mInit_h == 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream is;
                    try {
                        is = mContextForAssets.getAssets().open(imgPath);
                        BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        if (mInit_w == 0) mInit_w = options.outWidth;
                        if (mInit_h == 0) mInit_h = options.outHeight;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Note!!! the position is set according to video dimension being 480 : 480
                // position 1
                if (configX == 0) {
                    mInit_x = mDefaultDisplayWidth / 2;
                } else {
                    //position 2
                    if (mxl != Integer.MIN_VALUE) {
                        // Examples on the 480 grid: mxl 40 gives x 200; mxr 40 gives x 280; hr 10
                        // with width 100 gives 480 - (50 + 10) = 420; hl 10 with width 100 gives
                        // 60. When several are set, the later assignment wins, and the block below
                        // recomputes x if configX is above 1.
                        mInit_x = mDefaultDisplayWidth / 2 - mxl;
                    }

                    //position 3
                    if (mxr != Integer.MIN_VALUE) {
                        mInit_x = mxr + mDefaultDisplayWidth / 2;
                    }

                    //position 4
                    if (hr != Integer.MIN_VALUE) {
                        mInit_x = mDefaultDisplayWidth - (mInit_w / 2 + hr);
                    }

                    //position 5
                    if (hl != Integer.MIN_VALUE) {
                        mInit_x = mInit_w / 2 + hl;
                    }
                }
                // position 1
                if (configY == 0) {
                    mInit_y = mDefaultDisplayHeight / 2;
                } else {
                    //position 2
                    if (mya != Integer.MIN_VALUE) {
                        // Same pattern vertically: mya 40 gives y 200, myb 40 gives y 280, vb 10
                        // with height 100 gives 420, and vt 10 with height 100 gives 60.
                        mInit_y = mDefaultDisplayHeight / 2 - mya;
                    }

                    //position 3
                    if (myb != Integer.MIN_VALUE) {
                        mInit_y = myb + mDefaultDisplayHeight / 2;
                    }

                    //position 4
                    if (vb != Integer.MIN_VALUE) {
                        mInit_y = mDefaultDisplayHeight - (mInit_h / 2 + vb);
                    }

                    //position 5
                    if (vt != Integer.MIN_VALUE) {
                        mInit_y = mInit_h / 2 + vt;
                    }
                }



            }
            //deal with multiple configurations
            if (configX > 1 || configY > 1) {
                // deal with multiple configuration in degree of freedom 1
                if (configX > 1) {
                    // mx holds the centre offset measured to the left: mxl as given, or mxr
                    // negated, with mxr taking precedence when both are set.
                    int mx = Integer.MIN_VALUE;
                    if (mxl != Integer.MIN_VALUE) {
                        mx = mxl;
                    }
                    if (mxr != Integer.MIN_VALUE) {
                        mx = -mxr;
                    }

                    //position 2, 5
                    if (hl != Integer.MIN_VALUE) {
                        if (mx != Integer.MIN_VALUE) {
                            // Left edge plus centre: for example, hl 40 and mx 0 give width (240 -
                            // 40 - 0) * 2 = 400 and x 240.
                            mInit_w = (mDefaultDisplayWidth / 2 - hl - mx) * 2;
                            mInit_x = mDefaultDisplayWidth / 2 - mx;
                        }
                    }


                    //position 3, 4
                    if (hr != Integer.MIN_VALUE) {
                        if (hl != Integer.MIN_VALUE) {
                            // Both edges override the result above: hl 40 and hr 40 give width 480
                            // - 40 - 40 = 400 and x 200 + 40 = 240. With only hr 40 and mx 0,
                            // width is (0 - (40 - 240)) * 2 = 400 and x is 240.
                            mInit_w = mDefaultDisplayWidth - hr - hl;
                            mInit_x = mInit_w / 2 + hl;
                        } else {
                            mInit_w = (mx - (hr - mDefaultDisplayWidth / 2)) * 2;
                            mInit_x = mDefaultDisplayWidth / 2 - mx;
                        }
                    }

                }
                // deal with multiple configuration in degree of freedom 2
                if (configY > 1) {
                    // my is the vertical centre offset measured upward: mya as given, or myb
                    // negated.
                    int my = Integer.MIN_VALUE;
                    if (mya != Integer.MIN_VALUE) {
                        my = mya;
                    }
                    if (myb != Integer.MIN_VALUE) {
                        my = -myb;
                    }

                    //position 2, 5
                    if (vt != Integer.MIN_VALUE) {
                        if (my != Integer.MIN_VALUE) {
                            // For example, vt 20 and my 0 give height (240 - 20) * 2 = 440 and y
                            // 240.
                            mInit_h = (mDefaultDisplayHeight / 2 - vt - my) * 2;
                            mInit_y = mDefaultDisplayHeight / 2 - my;
                        }
                    }


                    //position 3, 4
                    if (vb != Integer.MIN_VALUE) {
                        if (vt != Integer.MIN_VALUE) {
                            // Both edges: vt 20 and vb 60 give height 400 and y 200 + 20 = 220,
                            // replacing any value from the centre-plus-top case.
                            mInit_h = mDefaultDisplayHeight - vb - vt;
                            mInit_y = mInit_h / 2 + vt;
                        } else {
                            mInit_h = (my - (vb - mDefaultDisplayHeight / 2)) * 2;
                            mInit_y = mDefaultDisplayHeight / 2 - my;
                        }
                    }

                }

            }

        }
    }


    private int changeDimension(int value, boolean flag) {
        if (flag) {
            if (value != Integer.MIN_VALUE) {
                return (int) (ratio * (float) value);
            } else {
                return value;
            }
        }
        return value;
    }



}
