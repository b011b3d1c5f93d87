/*
 * A WorkathonHead plus its list of homework coursewares, empty by default.
 */
package com.ll100.leaf.model

class Workathon : WorkathonHead() {

  var homeworks: MutableList<Courseware> = mutableListOf()

}
