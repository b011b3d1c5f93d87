/*
 * User summary with counters, a primary school and class, and a mutable event property map that
 * starts empty.
 */
package com.ll100.leaf.model

class UserStats : BaseModel(), EventPropsSource {
	var unreadedNoticesCount = 0
	var unfinishedHomeworksCount = 0
	var primarySchool: PrimarySchool? = null
	var primaryClazz: Clazz? = null
	override var eventProps: MutableMap<String, Any> = hashMapOf()
}
