package com.ll100.leaf.model

/**
 * Marker for classes whose fields map one to one onto a JSON object (snake_case keys).
 */
interface Mappable
