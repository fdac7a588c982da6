/*
 * Stand-in for the navigation library com.alphicc.brick, which no registry here serves.
 * A router keeps a stack of live screens: each is created with its component's onCreate when it
 * is added and destroyed with its onDestroy when it leaves; branch routers hang off a screen's key
 * and go with it.
 */
package com.alphicc.brick

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TreeRouter {
    /** A screen on the stack, with the view model its component created. */
    class Entry internal constructor(
        val component: Component<*>,
        val viewModel: Any,
        internal val branches: List<TreeRouter>,
    )

    private val lock = Any()
    private val branches = HashMap<String, MutableList<TreeRouter>>()
    private val _stack = MutableStateFlow<List<Entry>>(emptyList())

    /** The screens on this router, bottom first. */
    val stack: StateFlow<List<Entry>> = _stack.asStateFlow()

    private val _children = MutableStateFlow<List<Component<*>>>(emptyList())

    /** The components of the screens above the first one, bottom first. */
    val childComponentsList: StateFlow<List<Component<*>>> = _children.asStateFlow()

    /** Replaces every screen on this router with [component]. */
    fun addComponent(component: Component<*>, argument: Any? = null) {
        val created = create(component, argument)
        val removed = synchronized(lock) {
            val old = _stack.value
            publish(listOf(created))
            old
        }
        removed.asReversed().forEach { destroy(it) }
    }

    /** Puts [component] on top of the screens of this router. */
    fun addChild(component: Component<*>, argument: Any? = null) {
        val created = create(component, argument)
        synchronized(lock) { publish(_stack.value + created) }
    }

    /** Removes the top screen, if there is more than one: it is destroyed before the screens under it are published. */
    fun backChild() {
        synchronized(lock) {
            val old = _stack.value
            if (old.size < 2) return
            destroy(old.last())
            publish(old.dropLast(1))
        }
    }

    /**
     * A new router nested in the screen keyed [key], which is being created: its screens are
     * destroyed together with that screen.
     */
    fun branch(key: String): TreeRouter {
        val child = TreeRouter()
        synchronized(lock) { branches.getOrPut(key) { mutableListOf() }.add(child) }
        return child
    }

    private fun publish(entries: List<Entry>) {
        _stack.value = entries
        _children.value = entries.drop(1).map { it.component }
    }

    private fun create(component: Component<*>, argument: Any?): Entry {
        val viewModel = component.onCreate(MutableSharedFlow(), DataContainer(argument))
        val nested = synchronized(lock) { branches.remove(component.key).orEmpty() }
        return Entry(component, viewModel, nested)
    }

    private fun destroy(entry: Entry) {
        entry.branches.forEach { it.clear() }
        entry.component.onDestroy(DataContainer(entry.viewModel))
    }

    private fun clear() {
        val removed = synchronized(lock) {
            val old = _stack.value
            publish(emptyList())
            old
        }
        removed.asReversed().forEach { destroy(it) }
    }
}

/** Shows the top screen of [router]. */
@Composable
fun ComponentsContainer(router: TreeRouter) {
    val entries by router.stack.collectAsState()
    val top = entries.lastOrNull() ?: return
    key(top) {
        top.component.content(DataContainer(top.viewModel))
    }
}
