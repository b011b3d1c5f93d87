// Stand-in for the NSFW detector io.github.devzwy:nsfw (not served by any registry here): only the members this app calls, written from its callers.
package io.github.devzwy.nsfw

class NSFWException(message: String) : Exception(message)
