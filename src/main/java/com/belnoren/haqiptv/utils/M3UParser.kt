/*
 * Reads M3U playlist text line by line, pairing each #EXTINF metadata line with the next
 * non-comment line, which is taken as the stream URL. parse turns a stream into M3UItem values,
 * and parseM3uWithCategories turns a string into ChannelModel rows tagged with a user id. Both
 * keep pending metadata in local variables between lines, so an entry relies on the #EXTINF line
 * coming before its URL.
 */
package com.belnoren.haqiptv.utils

import com.belnoren.haqiptv.data.local.ChannelModel

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.ArrayList
import java.util.regex.Pattern

object M3UParser {
    /**
     * Returns the items parsed before any read error; the error is printed and the reader is
     * closed in finally.
     */
    fun parse(inputStream: InputStream): List<M3UItem> {
        val list = ArrayList<M3UItem>()
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line: String?
        var name = ""
        var logo: String? = null
        var group: String? = null

        try {
            while (reader.readLine().also { line = it } != null) {
                line = line!!.trim()
                // For #EXTINF:-1 tvg-logo="a.png" group-title="News",BBC One this yields name BBC
                // One, logo a.png and group News.
                if (line!!.startsWith("#EXTINF:")) {
                    // Extracting metadata; tvg-name is only a fallback when no display name follows the comma
                    name = if (line!!.contains(",")) line!!.substringAfterLast(",").trim() else line!!.substringAfterLast("\"").trim().removePrefix(",").trim()
                    
                    if (name.isEmpty() && line!!.contains("tvg-name=\"")) name = line!!.substringAfter("tvg-name=\"").substringBefore("\"")
                    logo = if (line!!.contains("tvg-logo=\"")) line!!.substringAfter("tvg-logo=\"").substringBefore("\"") else null
                    group = if (line!!.contains("group-title=\"")) line!!.substringAfter("group-title=\"").substringBefore("\"") else null
                } else if (line!!.isNotEmpty() && !line!!.startsWith("#")) {
                    // Video URL line
                    if (name.isEmpty()) name = line!!.substringAfterLast("/").substringBefore("?")
                    if (name.isNotEmpty()) {
                        list.add(M3UItem(name, line!!, logo, group))
                        // Reset so that a later URL without its own #EXTINF does not reuse this
                        // entry's metadata.
                        name = ""; logo = null; group = null
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            reader.close()
        }
        return list
    }

    /**
     * Unlike parse, adds a row for every URL line even when the name is empty.
     */
    fun parseM3uWithCategories(m3uData: String, userId: Int): List<ChannelModel> {
        val channelList = mutableListOf<ChannelModel>()
        
        try {
            val reader = BufferedReader(StringReader(m3uData))
            var currentName = ""
            // The group persists across URL lines and is replaced only at the next #EXTINF, so a
            // bare URL inherits the previous group, while name and logo are cleared after each
            // row.
            var currentGroup = "Uncategorized"
            var currentLogo = ""

            // [^"]+ needs at least one character, so group-title="" and a missing attribute both
            // give Uncategorized.
            val groupPattern = Pattern.compile("group-title=\"([^\"]+)\"")
            val logoPattern = Pattern.compile("tvg-logo=\"([^\"]+)\"")

            var lineStr: String? = reader.readLine()

            while (lineStr != null) {
                val line = lineStr.trim()

                if (line.startsWith("#EXTINF:")) {
                    
                    val groupMatcher = groupPattern.matcher(line)
                    currentGroup = if (groupMatcher.find()) {
                        groupMatcher.group(1) ?: "Uncategorized"
                    } else {
                        "Uncategorized"
                    }

                    val logoMatcher = logoPattern.matcher(line)
                    currentLogo = if (logoMatcher.find()) {
                        logoMatcher.group(1) ?: ""
                    } else {
                        ""
                    }

                    // Without a comma the name keeps its current value, which is empty after a row
                    // has been added.
                    if (line.contains(",")) {
                        currentName = line.substringAfterLast(",").trim()
                    }

                } else if (!line.startsWith("#") && line.isNotEmpty()) {
                    
                    // Values are passed positionally: user id, name, group, logo, URL.
                    val channel = ChannelModel(
                        userId,
                        currentName,
                        currentGroup,
                        currentLogo,
                        line
                    )

                    channelList.add(channel)

                    currentName = ""
                    currentLogo = ""
                }
                lineStr = reader.readLine()
            }
            reader.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return channelList
    }
}
