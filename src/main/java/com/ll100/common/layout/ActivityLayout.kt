package com.ll100.common.layout

import androidx.annotation.LayoutRes

/**
 * The layout an activity or fragment shows, read by LayoutFinder.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ActivityLayout(@LayoutRes val value: Int)
