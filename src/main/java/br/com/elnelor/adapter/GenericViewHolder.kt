/*
 * Holds a row view plus the entity it shows; entity changes when the row is recycled.
 */
package br.com.elnelor.adapter

import android.view.View

open class GenericViewHolder<T>(val view: View, var entity: T) {
}
