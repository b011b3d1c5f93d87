/*
 * Fetches one exportation by GET, identified by a string token placed in the request path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exportation

class ExportationRequest: JsonRequest<Exportation>(), ApiRequest {

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun prepare() {
        endpoint = "/v3/students/exportations/{token}"
        method = "GET"
    }
}
