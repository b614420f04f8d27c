package com.torvivo.yijv.yijv

// 数据模型：接口返回的完整数据包
data class WidgetResponse(
    val code: Int,
    val msg: String,
    val data: List<WidgetData>  // data 是一个列表
)
