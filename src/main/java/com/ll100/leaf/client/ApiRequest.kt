/*
 * Empty marker type that request classes implement alongside JsonRequest.
 */
package com.ll100.leaf.client

interface ApiRequest
