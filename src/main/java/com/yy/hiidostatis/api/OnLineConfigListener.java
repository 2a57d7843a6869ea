package com.yy.hiidostatis.api;

import org.json.JSONObject;

/**
 * Told by ConfigAPI.updateOnlineConfigs when an update of the online parameters ends, on the
 * worker thread that ran it.
 */
public interface OnLineConfigListener {

    /** The stored online parameters; an empty object when none could be read, never null. */
    void onDataReceived(JSONObject data);
}
