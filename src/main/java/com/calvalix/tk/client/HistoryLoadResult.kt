package com.calvalix.tk.client

/**
 * 历史消息加载结果。
 */
data class HistoryLoadResult(
    /** 是否还有更多历史 */
    val hasMore: Boolean
)
