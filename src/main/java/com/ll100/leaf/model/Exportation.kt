package com.ll100.leaf.model

/**
 * A printable export of wrong questions.
 */
class Exportation : BaseModel()
