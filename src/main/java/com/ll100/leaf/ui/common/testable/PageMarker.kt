package com.ll100.leaf.ui.common.testable

// 标记接口。
interface PageMarker
