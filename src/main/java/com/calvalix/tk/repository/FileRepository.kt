/*
 * Sends bytes to the server's upload endpoint and fetches stored content back, using the client
 * UserContext holds at each call. An upload returns the path the server reports for the stored
 * file.
 */
package com.calvalix.tk.repository

import com.calvalix.tk.client.ApiClient
import com.calvalix.tk.client.UserContext

/** Uploads to and downloads from the server's file store; an upload returns the served path. */
class FileRepository(private val userContext: UserContext) {

    /**
     * Images and other files both go through the same upload call.
     */
    suspend fun uploadImage(bytes: ByteArray, fileName: String): String = upload(bytes, fileName)

    suspend fun uploadFile(bytes: ByteArray, fileName: String): String = upload(bytes, fileName)

    /**
     * Passes pathOrUrl straight to the client, which decides how to resolve it.
     */
    suspend fun download(pathOrUrl: String): ByteArray = userContext.apiClient.download(pathOrUrl)

    private suspend fun upload(bytes: ByteArray, fileName: String): String {
        // The response is text holding JSON.
        val text = userContext.apiClient.upload("/api/upload", bytes, fileName)
        // Parses the text with the shared ApiClient.json into UploadResult and keeps only its
        // path. Malformed JSON makes the decoder throw.
        return ApiClient.json.decodeFromString(UploadResult.serializer(), text).path
    }
}
