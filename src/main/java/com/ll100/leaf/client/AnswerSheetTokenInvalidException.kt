package com.ll100.leaf.client

/**
 * A 409 on an answer-sheet write: the sheet's token is stale (the sheet was opened or submitted elsewhere).
 */
class AnswerSheetTokenInvalidException : ClientRequestException("请不要重复提交数据, 请退出刷新.")
