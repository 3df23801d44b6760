// Rules of utils/M3UParser.kt: what each EXTINF/URL line pair becomes, and the fallbacks for missing parts.
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.ChannelModel
import com.belnoren.haqiptv.utils.M3UItem
import com.belnoren.haqiptv.utils.M3UParser
import org.junit.Assert.assertEquals
import org.junit.Test

class M3UParserTest {
    /**
     * This test also checks that a playlist without the #EXTM3U header still parses.
     */
    @Test
    fun parseWithCategoriesFallsBackToUncategorizedAndKeepsTheLastGroup() {
        // In this playlist the empty group-title falls back to "Uncategorized" and the #EXTVLCOPT
        // line is skipped. The last URL has no #EXTINF before it, so it gets an empty name but
        // keeps the group "Sports" from the previous entry.
        val m3u = """
            #EXTINF:-1 tvg-logo="" group-title="",Empty Group
            http://h/live/2.ts
            #EXTVLCOPT:http-user-agent=x
            #EXTINF:-1 group-title="Sports",Sport One
            http://h/live/3.ts
            http://h/live/4.ts
        """.trimIndent()
        // The 7 passed to the parser ends up as the first field of every model, and a missing or
        // empty logo becomes "".
        assertEquals(
            listOf(
                ChannelModel(7, "Empty Group", "Uncategorized", "", "http://h/live/2.ts"),
                ChannelModel(7, "Sport One", "Sports", "", "http://h/live/3.ts"),
                ChannelModel(7, "", "Sports", "", "http://h/live/4.ts"),
            ),
            M3UParser.parseM3uWithCategories(m3u, 7)
        )
    }

    @Test
    fun parseFallsBackToTvgNameThenFileNameAndResetsMetadata() {
        // When nothing follows the comma, tvg-name is used as the name. A bare URL takes its last
        // path segment without the query as its name ("105.ts"), and the logo and group from the
        // entry before it are reset to null.
        val m3u = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" group-title="Movies",Fast Road
            http://h/movie/201.mp4
            #EXTINF:-1 tvg-name="Night Lounge" group-title="Adult",
            http://h/live/104.ts
            http://h/live/105.ts?token=1
        """.trimIndent()
        // parse reads a stream rather than a String. Absent logo and group are null here, not ""
        // as in parseM3uWithCategories.
        assertEquals(
            listOf(
                M3UItem("Fast Road", "http://h/movie/201.mp4", "http://l/a.png", "Movies"),
                M3UItem("Night Lounge", "http://h/live/104.ts", null, "Adult"),
                M3UItem("105.ts", "http://h/live/105.ts?token=1", null, null),
            ),
            M3UParser.parse(m3u.byteInputStream())
        )
    }
}
