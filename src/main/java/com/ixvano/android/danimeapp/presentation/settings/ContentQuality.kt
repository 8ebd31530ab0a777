/*
 * Holds the qualities a content item offers, as a map from QualitySettingDefinition to an optional
 * string, and picks a quality to play from them. A quality counts as available when it is a key in
 * the map, whatever its value, null included. The companion converts to and from JSON keyed by
 * each definition's contentJsonName, and toQuality and toString are the nullable string-level
 * entry points.
 */
package com.ixvano.android.danimeapp.presentation.settings

import org.json.JSONObject

/**
 * 画質情報。
 * コンストラクタに渡された情報を元に、有効な画質情報を返す。
 */
class ContentQuality(private val mQualities: Map<QualitySettingDefinition, String?>) {

    /**
     * 画質設定が有効か判定する。
     *
     * @param definition 画質設定
     * @return 引数の画質が有効な場合true、無効な場合false
     */
    private fun isValid(definition: QualitySettingDefinition): Boolean {
        return mQualities.containsKey(definition)
    }

    /**
     * 画質設定の有効性を考慮して、適切な適切設定情報を返す。
     *
     * @param settingQuality 設定画質
     * @return 再生する画質
     */
    fun getContentQuality(settingQuality: QualitySettingDefinition): QualitySettingDefinition {
        return if (isValid(settingQuality).not()) {
            // Falls back to the key with the smallest videoBitrate, so for keys with bitrates 500
            // and 3000 the 500 entry is returned. An empty map would make first() throw here.
            mQualities.keys.sortedWith { first, second -> compareValues(first.videoBitrate, second.videoBitrate) }.first()
        } else settingQuality
    }

    /**
     * 再生できる画質设定情報のうち、最も高い画質を取得する。
     *
     * @return 再生できる画質のうち、もっとも高い画質
     */
    fun getHighestQuality(): String? {
        // The array runs from HIGHEST down to LOWEST, so the first key found is the best one the
        // content offers, and null means none of the five is present.
        for (q in QualitySetting.getAvailableQualities()) {
            if (isValid(q)) {
                return q.toString()
            }
        }

        return null
    }

    /**
     * ContentQualityのJSONオブジェクトを取得する。
     *
     * @return ContentQualityのJSONオブジェクト。
     */
    fun toJson(): JSONObject {
        val map = mQualities.mapKeys { it.key.contentJsonName }
        return JSONObject(map)
    }

    companion object {
        /**
         * JSONオブジェクトからContentQualityを生成する。
         *
         * @param json [ContentQuality]のJSONオブジェクト
         * @return [ContentQuality]
         */
        fun fromJson(json: JSONObject): ContentQuality? {
            val map: MutableMap<QualitySettingDefinition, String?> = mutableMapOf()

            for (definition in QualitySettingDefinition.entries) {
                if (json.has(definition.contentJsonName)) {
                    map[definition] = json.optString(definition.contentJsonName)
                }
            }

            // Returning null instead of an empty instance keeps getContentQuality from being
            // reached with no keys to fall back on.
            return if (map.isEmpty()) null else ContentQuality(map)
        }

        /**
         * JSON形式の文字列からContentQualityを生成する。
         *
         * @param contentQualityJson [ContentQuality]のJSON形式の文字列
         * @return [ContentQuality]
         */
        fun toQuality(contentQualityJson: String?): ContentQuality? {
            if (contentQualityJson == null) return null
            return fromJson(JSONObject(contentQualityJson))
        }

        /**
         * [ContentQuality]をJSONオブジェクトの文字列形式に変換する。
         *
         * @return [ContentQuality]のJSON文字列
         */
        fun toString(quality: ContentQuality?): String? {
            if (quality == null) return null
            return quality.toJson().toString()
        }
    }
}
