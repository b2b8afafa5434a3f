/*
 * Stateless helpers that read the installed version name, compute a Base64 HMAC-SHA256 of a
 * string, open a URL with an ACTION_VIEW intent, and hash a string to lowercase hex SHA-256.
 */
package ai.meldavex.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun getAppVersion(context: Context): String {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
}

@get:Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
val String.hmac: String get() {
    val secret = "YOUR_HMAC_SECRET_KEY"

    val mac = Mac.getInstance("HmacSHA256")
    val secretKey = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    mac.init(secretKey)

    // The 32-byte MAC becomes 44 Base64 characters, and NO_WRAP keeps line breaks out of the
    // result.
    val hmacBytes = mac.doFinal(toByteArray())
    return Base64.encodeToString(hmacBytes, Base64.NO_WRAP)
}

fun openUrl(url: String, context: Context) {
    val intent = Intent()
    intent.data = Uri.parse(url)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // NEW_TASK allows starting from a non-activity context; startActivity throws
    // ActivityNotFoundException when nothing handles the URI.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.action = Intent.ACTION_VIEW
    context.startActivity(intent)
}

fun String.sha256(): String {
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val digest = messageDigest.digest(toByteArray(Charset.forName("UTF-8")))

    val sb = StringBuffer()
    for (b in digest) {
        // Masking maps the signed byte to 0..255, so -1 becomes "ff" and 10 becomes "a", which is
        // then padded to "0a"; the result is 64 hex characters.
        val hex = Integer.toHexString(0xff and b.toInt())
        if (hex.length == 1) sb.append('0')
        sb.append(hex)
    }
    return sb.toString()
}
