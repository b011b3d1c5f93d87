/*
 * Lets an RxJava Disposable join a CompositeDisposable, as an extension or a plain call.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToComposite(composite: CompositeDisposable) {
    composite.add(this)
}

/**
 * Both forms compile to the same JVM signature, so this one needs its own JVM name.
 */
@JvmName("addDisposableToComposite")
fun addToComposite(disposable: Disposable, composite: CompositeDisposable) {
    composite.add(disposable)
}
