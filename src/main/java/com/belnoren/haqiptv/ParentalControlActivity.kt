/*
 * Shows three fixed parental-control categories in a vertical RecyclerView. The list is handed to
 * ParentalCategoryAdapter empty in onCreate and filled afterwards by loadCategories, which then
 * tells the adapter to redraw. Each entry pairs a display label with a type key: "live", "movie"
 * or "series".
 */
package com.belnoren.haqiptv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.ParentalCategoryAdapter
import com.belnoren.haqiptv.data.local.CategoryItem

class ParentalControlActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var adapter: ParentalCategoryAdapter
    /**
     * The adapter receives this list before it has any items; loadCategories fills it later.
     */
    private val categoryList = ArrayList<CategoryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental_control)

        // एक्सएमएल लेआउट ID से बाइंड करना
        rvCategories = findViewById(R.id.rvParentalCategories)

        // RecyclerView दिखाने का सेटअप
        rvCategories.layoutManager = LinearLayoutManager(this)

        // Created before loadCategories runs, so the rows appear only after the notify call below.
        adapter = ParentalCategoryAdapter(categoryList)
        rvCategories.adapter = adapter

        loadCategories()
    }

    private fun loadCategories() {
        // तय की गई एडल्ट कैटेगरीज़ एक ही बार भरी जाती हैं
        if (categoryList.isEmpty()) {
            categoryList.add(CategoryItem("Adult Live Channels", "live"))
            categoryList.add(CategoryItem("Adult Movies VOD", "movie"))
            categoryList.add(CategoryItem("Adult TV Series", "series"))
            // Without this notify, the RecyclerView would keep showing the item count from before
            // the three adds.
            adapter.notifyDataSetChanged()
        }
    }
}
