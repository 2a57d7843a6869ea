/*
 * Loads JSON text from an app asset and turns arrays of category objects into nested lists of maps
 * for music dubbings, filters, watermarks and templates. Callers pass getJsonString's result to
 * one of the get*Data parsers. Each parser builds one map per category holding its id, its name
 * and a list of detail maps keyed by the JSON field names. If any required field is missing or has
 * the wrong type, the parser drops everything it has built and returns null.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileUtil {

    /**
     * Reads the asset line by line and joins the lines with no separator, which is harmless for
     * JSON because line breaks there are only whitespace. The try-with-resources closes the reader
     * even when reading fails.
     */
    public static String getJsonString(Context context, String filename) {
        StringBuilder stringBuilder = new StringBuilder();

        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(filename)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On an IO failure the error is only printed, so the caller gets whatever was read so
            // far. A missing asset yields an empty string, which the parsers then reject as
            // invalid JSON.
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Expects a top-level array of categories, each with categoryId, categoryName and a
     * dubbingDetails array. Each detail becomes a map of dubbingId, categoryId, dubbingName,
     * thumbnailUrl and localDubbing. The output keeps the input order, so index i of the result is
     * the i-th category.
     */
    public static List<Map<String, Object>> getMusicData(String json) {

        List<Map<String, Object>> jsonResults = new ArrayList<Map<String, Object>>();
        try {
            JSONArray oJsonArray = new JSONArray(json);
            int length = oJsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = oJsonArray.getJSONObject(i);
                Map<String, Object> oMap = new HashMap<String, Object>();
                oMap.put("categoryId", object.getInt("categoryId"));
                oMap.put("categoryName", object.getString("categoryName"));

                JSONArray detailArray = object.getJSONArray("dubbingDetails");
                List<Map<String, Object>> oResults = new ArrayList<Map<String, Object>>();
                int dlength = detailArray.length();
                for (int j = 0; j < dlength; j++) {
                    JSONObject jobj = detailArray.getJSONObject(j);
                    Map<String, Object> oMapStrStr = new HashMap<String, Object>();
                    oMapStrStr.put("dubbingId", jobj.getInt("dubbingId"));
                    // The detail's own categoryId is read from the detail object, not copied from
                    // the enclosing category, so the two values can differ if the JSON disagrees.
                    oMapStrStr.put("categoryId", jobj.getInt("categoryId"));
                    oMapStrStr.put("dubbingName", jobj.getString("dubbingName"));
                    oMapStrStr.put("thumbnailUrl", jobj.getString("thumbnailUrl"));
                    oMapStrStr.put("localDubbing", jobj.getString("localDubbing"));
                    oResults.add(oMapStrStr);
                }
                oMap.put("dubbingDetails", oResults);
                jsonResults.add(oMap);
            }
        } catch (JSONException e) {
            // The get* accessors throw on any missing key or wrong type, so a single bad entry
            // discards every category already parsed. Callers must handle null, not an empty list.
            e.printStackTrace();
            jsonResults = null;
        }
        return jsonResults;
    }

    /**
     * Same shape as getMusicData, but it reads a filterDetails array whose entries carry filterId,
     * categoryId, filterName and localFilter. There is no thumbnail field here.
     */
    public static List<Map<String, Object>> getFilterData(String json) {
        List<Map<String, Object>> jsonResults = new ArrayList<Map<String, Object>>();
        try {
            JSONArray oJsonArray = new JSONArray(json);
            int length = oJsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = oJsonArray.getJSONObject(i);
                Map<String, Object> oMap = new HashMap<>();
                oMap.put("categoryId", object.getInt("categoryId"));
                oMap.put("categoryName", object.getString("categoryName"));

                JSONArray detailArray = object.getJSONArray("filterDetails");
                List<Map<String, Object>> oResults = new ArrayList<>();
                int dlength = detailArray.length();
                for (int j = 0; j < dlength; j++) {
                    JSONObject jobj = detailArray.getJSONObject(j);
                    Map<String, Object> oMapStrStr = new HashMap<>();
                    oMapStrStr.put("filterId", jobj.getInt("filterId"));
                    oMapStrStr.put("categoryId", jobj.getInt("categoryId"));
                    oMapStrStr.put("filterName", jobj.getString("filterName"));
                    oMapStrStr.put("localFilter", jobj.getString("localFilter"));
                    oResults.add(oMapStrStr);
                }
                oMap.put("filterDetails", oResults);
                jsonResults.add(oMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResults = null;
        }
        return jsonResults;
    }

    /**
     * Same shape as the other parsers, with watermarkDetails entries that also carry an int
     * localPNGFrameRate, a locationConfig string and a localPNGWatermarks array of strings.
     */
    public static List<Map<String, Object>> getWatermarkData(String json) {
        List<Map<String, Object>> jsonResults = new ArrayList<>();
        try {
            JSONArray oJsonArray = new JSONArray(json);
            int length = oJsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = oJsonArray.getJSONObject(i);
                Map<String, Object> oMap = new HashMap<>();
                oMap.put("categoryId", object.getInt("categoryId"));
                oMap.put("categoryName", object.getString("categoryName"));

                JSONArray detailArray = object.getJSONArray("watermarkDetails");
                List<Map<String, Object>> oResults = new ArrayList<>();
                int dlength = detailArray.length();
                for (int j = 0; j < dlength; j++) {
                    JSONObject jobj = detailArray.getJSONObject(j);
                    Map<String, Object> oMapStrStr = new HashMap<>();
                    oMapStrStr.put("watermarkId", jobj.getInt("watermarkId"));
                    oMapStrStr.put("categoryId", jobj.getInt("categoryId"));
                    oMapStrStr.put("watermarkName", jobj.getString("watermarkName"));
                    oMapStrStr.put("thumbnailUrl", jobj.getString("thumbnailUrl"));
                    oMapStrStr.put("localPNGFrameRate", jobj.getInt("localPNGFrameRate"));
                    oMapStrStr.put("locationConfig", jobj.getString("locationConfig"));

                    // The PNG names are copied into a List<String> in array order. A missing array
                    // makes getJSONArray throw, which fails the whole parse.
                    JSONArray wmArray = jobj.getJSONArray("localPNGWatermarks");
                    List<String> wms = new ArrayList<>();
                    int wmLength = wmArray.length();
                    for (int k = 0; k < wmLength; k++) {
                        String kobj = wmArray.getString(k);
                        wms.add(kobj);
                    }
                    oMapStrStr.put("localPNGWatermarks", wms);
                    oResults.add(oMapStrStr);
                }
                oMap.put("watermarkDetails", oResults);
                jsonResults.add(oMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResults = null;
        }
        return jsonResults;
    }

    /**
     * Template categories carry their own thumbnailUrl besides categoryId and categoryName. Each
     * templateDetails entry holds ids that point at a dubbing (dubbingId), a filter (videoFilter)
     * and a list of watermarks (watermarkIdAry).
     */
    public static List<Map<String, Object>> getTemplateData(String json) {
        List<Map<String, Object>> jsonResults = new ArrayList<>();
        try {
            JSONArray oJsonArray = new JSONArray(json);
            int length = oJsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = oJsonArray.getJSONObject(i);
                Map<String, Object> oMap = new HashMap<>();
                oMap.put("categoryId", object.getInt("categoryId"));
                oMap.put("thumbnailUrl", object.getString("thumbnailUrl"));
                oMap.put("categoryName", object.getString("categoryName"));

                JSONArray detailArray = object.getJSONArray("templateDetails");
                List<Map<String, Object>> oResults = new ArrayList<>();
                int dlength = detailArray.length();
                for (int j = 0; j < dlength; j++) {
                    JSONObject jobj = detailArray.getJSONObject(j);
                    Map<String, Object> oMapStrStr = new HashMap<>();
                    oMapStrStr.put("templateId", jobj.getInt("templateId"));
                    oMapStrStr.put("categoryId", jobj.getInt("categoryId"));
                    oMapStrStr.put("templateName", jobj.getString("templateName"));
                    oMapStrStr.put("thumbnailUrl", jobj.getString("thumbnailUrl"));
                    oMapStrStr.put("dubbingId", jobj.getInt("dubbingId"));
                    oMapStrStr.put("videoFilter", jobj.getInt("videoFilter"));

                    // templateLocation is optional and is looked up by the watermark's index as a
                    // string key. With watermarkIdAry [7,9] and templateLocation {"0":"top"}, the
                    // locations come out as ["top",""], because optString gives an empty string
                    // for a missing key. Without templateLocation the list stays empty, so it has
                    // either the same length as the id list or length zero.
                    JSONObject watermarkLocation = jobj.optJSONObject("templateLocation");
                    JSONArray wmIdArray = jobj.getJSONArray("watermarkIdAry");
                    List<Integer> wmIDs = new ArrayList<>();
                    List<String> wmLocation = new ArrayList<>();
                    int wmLength = wmIdArray.length();
                    for (int k = 0; k < wmLength; k++) {
                        int kobj = wmIdArray.getInt(k);
                        wmIDs.add(kobj);
                        if (null != watermarkLocation) {
                            wmLocation.add(watermarkLocation.optString(Integer.toString(k)));
                        }
                    }

                    oMapStrStr.put("watermarkIdAry", wmIDs);
                    // The location list is always stored, even when it is empty, so readers can
                    // cast it without a null check.
                    oMapStrStr.put("templateLocation", wmLocation);
                    oResults.add(oMapStrStr);
                }
                oMap.put("templateDetails", oResults);
                jsonResults.add(oMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResults = null;
        }
        return jsonResults;
    }

}
