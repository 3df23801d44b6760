/*
 * Returns M3U playlist text, either downloaded or read locally, as the source string decides.
 */
package com.belnoren.haqiptv

class ReadM3uSourceTask(private val m3uSource: String, private val activity: MainActivity) {
    suspend operator fun invoke(): String? {
        // Prefix matching is case-sensitive, so only lowercase schemes go to the downloader.
        return if (m3uSource.startsWith("http://") || m3uSource.startsWith("https://")) {
            activity.downloadM3uFromServer(m3uSource)
        } else {
            activity.readLocalM3uFile(m3uSource)
        }
    }
}
