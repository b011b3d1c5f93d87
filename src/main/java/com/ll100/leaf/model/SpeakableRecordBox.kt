package com.ll100.leaf.model

/**
 * Lets a possibly absent submitted record (a 404) travel through an Observable, which cannot carry null.
 */
class SpeakableRecordBox(val record: SpeakableRecord?) : BaseModel()
