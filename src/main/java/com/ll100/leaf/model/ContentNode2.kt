package com.ll100.leaf.model

/**
 * A block node: paragraphs, headings, lists, tables and sections.
 */
abstract class ContentNode2 : Node()
