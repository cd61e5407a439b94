// Stand-in for the list helper (com.drake.brv.utils) on androidx RecyclerView: one layout per model type.
package com.drake.brv.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Sets a linear layout and an adapter that inflates, per row, the layout of the first registered
 * class its model matches, storing that model in the holder.
 */
fun RecyclerView.linear(orientation: Int = RecyclerView.VERTICAL): RecyclerView =
    apply { layoutManager = LinearLayoutManager(context, orientation, false) }

fun RecyclerView.setup(block: BindingAdapter.() -> Unit): BindingAdapter = BindingAdapter().also { it.block(); adapter = it }

class BindingAdapter : RecyclerView.Adapter<BindingAdapter.BindingViewHolder>() {
    val layouts = mutableMapOf<Class<*>, Int>()
    private var onCreate: (BindingViewHolder.() -> Unit)? = null
    var models: List<Any?> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    inline fun <reified M> addType(layout: Int) { layouts[M::class.java] = layout }
    fun onCreate(block: BindingViewHolder.() -> Unit) { onCreate = block }

    override fun getItemCount() = models.size
    override fun getItemViewType(position: Int) = layouts.entries.first { it.key.isInstance(models[position]) }.value
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)).apply { onCreate?.invoke(this) }
    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) { holder.item = models[position] }

    class BindingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var item: Any? = null
        @Suppress("UNCHECKED_CAST")
        fun <M> getModel() = item as M
    }
}
