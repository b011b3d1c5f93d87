package com.ll100.leaf.model

/**
 * One page of a list; lastRowId (the x-pagination-last-row-id header) is sent back as before_row_id for the next page.
 */
class PaginatedList<T>(val lastRowId: String?, val list: ArrayList<T>)
