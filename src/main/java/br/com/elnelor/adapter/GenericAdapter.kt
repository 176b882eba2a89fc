/*
 * Base list adapter that hands row creation and binding to the two lambdas it is given.
 * createViewHolder runs only when a fresh view is inflated from layout. onView runs on every bind,
 * after the holder's entity has been set to the current item.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity

abstract class GenericAdapter<T>(val activity: AppCompatActivity,
                              val items: List<T>,
                              var layout: Int,
                              val onView: (GenericViewHolder<T>) -> Unit,
                              val createViewHolder: (View, T) -> GenericViewHolder<T>) : BaseAdapter() {

    var finished: (() -> Unit)? = null

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): Any? = items[position]

    override fun getCount(): Int = items.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = items[position]

        var view = convertView
        val holder: GenericViewHolder<T>
        if (view == null) {
            view = activity.layoutInflater.inflate(layout, parent, false)

            holder = createViewHolder(view, item)
        } else {
            holder = view.tag as GenericViewHolder<T>
        }

        view.tag = holder
        holder.entity = item
        onView(holder)

        // Calls finished each time the last position is bound, which can happen again and again
        // while scrolling; for an empty list it never runs.
        if (position == items.size - 1) {
            finished?.invoke()
        }

        return view
    }


}
