/*
 * Names the two HTTP request methods, GET and POST.
 */
package com.galrevan.link.http

enum class RequestMethod {
    GET,
    POST
}
