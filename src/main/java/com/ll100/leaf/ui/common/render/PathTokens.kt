/*
 * Pairs a path with its recognition tokens; the node passed to the constructor is not kept.
 */
package com.ll100.leaf.ui.common.render

import com.ll100.leaf.model.Node
import com.ll100.leaf.model.TextRecognitionResult

class PathTokens {
    val path:String;
    val tokens:List<TextRecognitionResult>;
    constructor (path:String,node: Node,tokens:List<TextRecognitionResult>) {
        this.path=path;
        this.tokens=tokens;

    }

}
