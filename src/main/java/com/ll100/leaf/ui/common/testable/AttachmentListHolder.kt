/*
 * Holds a fixed list of file attachments as a PageMarker value.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.FileAttachment

class AttachmentListHolder(val attachments: List<FileAttachment>) : PageMarker
