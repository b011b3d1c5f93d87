/*
 * Lists twelve school grades in two forms, plain display names and code-name pairs, and names the
 * default grade code.
 */
package com.ll100.leaf.model

class Grade(code: String, name: String): BaseModel() {
    var name = name;
    var code = code

    companion object {
        /**
         * Holds display names only, in the same order as options, so the same index names the same
         * grade in both lists.
         */
        val gradeList = listOf(
            "一年级",
            "二年级",
            "三年级",
            "四年级",
            "五年级",
            "六年级",
            "七年级",
            "八年级",
            "九年级",
            "高一",
            "高二",
            "高三",
        )
        /**
         * Codes run from grade01 to grade12, and each code's number is its list index plus one.
         */
        val options: List<Grade> = listOf(
            Grade("grade01", "一年级"),
            Grade("grade02", "二年级"),
            Grade("grade03", "三年级"),
            Grade("grade04", "四年级"),
            Grade("grade05", "五年级"),
            Grade("grade06", "六年级"),
            Grade("grade07", "七年级"),
            Grade("grade08", "八年级"),
            Grade("grade09", "九年级"),
            Grade("grade10", "高一"),
            Grade("grade11", "高二"),
            Grade("grade12", "高三"),
        )

        /**
         * Points to the seventh entry, which sits at index 6 of options.
         */
        fun getDefaultGradeCode(): String {
            return "grade07"
        }
    }
}
