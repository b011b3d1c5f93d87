package com.ll100.leaf.client

/**
 * Marker for requests sent with the client's Basic credentials (BasicAuthInterceptor) instead of the user's token.
 */
interface CaptchaApiRequest
