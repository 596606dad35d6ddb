/*
 * Converts skill group assets to and from pretty-printed JSON, validating before every encode and
 * after every decode so invalid groups throw.
 */
package cn.velvatec.gas.asset

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object SkillGroupAssetCodec {
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: SkillGroupAsset): String {
        asset.validate()
        return gson.toJson(asset)
    }

    fun decode(raw: String): SkillGroupAsset {
        return gson.fromJson(raw, SkillGroupAsset::class.java).also { it.validate() }
    }
}
