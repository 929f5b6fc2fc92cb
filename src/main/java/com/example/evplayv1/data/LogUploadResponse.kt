package com.example.evplayv1.data

// ---------------- UPLOAD RESPONSE ----------------

data class LogUploadResponse(

    val success: Boolean,

    val error: String?

)
