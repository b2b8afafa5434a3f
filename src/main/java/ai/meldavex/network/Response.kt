/*
 * Holds an HTTP status code plus optional response text or downloaded file.
 */
package ai.meldavex.network

import java.io.File

class Response(val code: Int, val string: String? = null, val file: File? = null)
