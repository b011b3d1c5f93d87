package com.ll100.leaf.model

/**
 * A class's wrong-question counts for one unit.
 */
class UnitStatRecordSet : BaseModel()
