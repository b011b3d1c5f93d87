/*
 * Pairs a group label with the question categories listed under it.
 */
package com.ll100.leaf.model

class CategoryGroup(val group: String, val categories: List<QuestionCategory>) {
}
