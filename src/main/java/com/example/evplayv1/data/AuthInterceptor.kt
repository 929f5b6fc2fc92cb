package com.example.evplayv1.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class AuthInterceptor(private val context: Context) : Interceptor {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Check if the request is for a path that does NOT require a token
        val isPublicEndpoint =
            originalRequest.url.toString().contains("/auth/login.php") ||
                    originalRequest.url.toString().contains("/auth/register.php") ||
                    originalRequest.url.toString().contains("/auth/request_reset.php") ||
                    originalRequest.url.toString().contains("/user/send_logs.php")

        // If it's a public endpoint, just proceed without adding the token
        if (isPublicEndpoint) {
            // Public paths are matched by substring on the full URL and also skip the X-OS-Build
            // header.
            return chain.proceed(originalRequest)
        }

        // If it's a protected endpoint, get the token.
        val token = prefs.getString("user_token", null)

        // If no token is found for a protected endpoint, return a 401 Unauthorized.
        if (token == null) {
            // Built locally without any network call, so callers cannot tell it from a server 401.
            // The empty body keeps reads from failing.
            return Response.Builder()
                .request(originalRequest)
                .protocol(Protocol.HTTP_1_1)
                .code(401)
                .message("Unauthorized")
                .body(ResponseBody.create(null, ByteArray(0)))
                .build()
        }

        // Add the Authorization and OS build headers
        val newRequest = originalRequest.newBuilder()
            .header("Authorization", "Bearer $token")
            .header("X-OS-Build", getAndroidOSBuild())
            .build()

        // header() replaces any Authorization header the caller set.
        return chain.proceed(newRequest)
    }
    
    /**
     * The fallbacks guarantee a non-null header value.
     */
    private fun getAndroidOSBuild(): String {
        // Fall back to the build ID, then to a placeholder
        return Build.DISPLAY ?: Build.ID ?: "Unknown"
    }
}
