package com.ll100.leaf.client

/**
 * The server no longer accepts the session (401, or 400 invalid_grant): the screen clears it and asks for a login.
 */
class ClientUnauthorizedException(message: String) : ClientRequestException(message)
