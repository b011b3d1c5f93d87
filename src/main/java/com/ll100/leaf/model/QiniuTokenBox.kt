package com.ll100.leaf.model

/**
 * Lets a possibly absent upload token travel through an Observable, which cannot carry null.
 */
class QiniuTokenBox(val qiniuUploadToken: UploadStorage?)
