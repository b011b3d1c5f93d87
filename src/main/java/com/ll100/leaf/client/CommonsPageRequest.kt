/*
 * Fetches one Page by slug: setSlug fills the {slug} placeholder that configureRequest puts in the
 * GET path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Page

class CommonsPageRequest : JsonRequest<Page>(), CaptchaApiRequest {
    fun setSlug(slug: String) {
        interpolations["slug"] = slug
    }

    fun configureRequest() {
        endpoint = "/v3/commons/pages/{slug}"
        method = "GET"
    }
}
