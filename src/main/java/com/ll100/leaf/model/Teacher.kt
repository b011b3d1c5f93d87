/*
 * A Person subtype for teachers that adds no members of its own.
 */
package com.ll100.leaf.model

class Teacher : Person() {


}
