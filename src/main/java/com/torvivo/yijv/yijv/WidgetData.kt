package com.torvivo.yijv.yijv

import com.google.gson.annotations.SerializedName

// 每日语录的 JSON数据结构
data class WidgetData(
    val id: Int = 0,

    val content: String = "加载中...",

    val author: String? = null,

    @SerializedName("bg_img")
    val bgImg: String? = "bg2"
)
