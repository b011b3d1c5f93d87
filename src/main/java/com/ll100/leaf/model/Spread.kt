package com.ll100.leaf.model

/**
 * A double page of a schoolbook.
 */
class Spread : BaseModel()
