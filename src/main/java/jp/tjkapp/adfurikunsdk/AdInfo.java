/*
 * Holds the parsed ad_info_detail entries, one JSONObject per element.
 */
package jp.tjkapp.adfurikunsdk;

import org.json.JSONObject;

import java.util.ArrayList;

class AdInfo {
	ArrayList<JSONObject> adInfoDetailArray;
}
