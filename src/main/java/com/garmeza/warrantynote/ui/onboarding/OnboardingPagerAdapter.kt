/*
 * Supplies `OnboardingPage` entries to a ViewPager2 as RecyclerView items, one item per list
 * entry. `onCreateViewHolder` inflates the item layout, and `PageViewHolder` looks up its three
 * views once. `onBindViewHolder` then only sets resources for the given position.
 */
package com.garmeza.warrantynote.ui.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R

class OnboardingPagerAdapter(
    private val pages: List<OnboardingPage>,
) : RecyclerView.Adapter<OnboardingPagerAdapter.PageViewHolder>() {

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_onboarding_zhitong, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // RecyclerView passes positions from 0 up to `getItemCount() - 1`, so this index stays
        // within `pages`.
        val page = pages[position]
        holder.image.setImageResource(page.imageRes)
        holder.title.setText(page.titleRes)
        holder.subtitle.setText(page.subtitleRes)
    }

    class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv_onboard_image)
        val title: TextView = itemView.findViewById(R.id.tv_onboard_title)
        val subtitle: TextView = itemView.findViewById(R.id.tv_onboard_subtitle)
    }
}
