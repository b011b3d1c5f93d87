package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import io.reactivex.disposables.CompositeDisposable

/**
 * One stage of a spoken-question page (play audio, prepare, record, evaluate, …). The page
 * attaches its panel, then start runs the stage (bindController, then onStart); stop (through
 * releaseController and onStop) drops the stage's subscriptions and restores the panel before the
 * next stage starts.
 */
open class ControllerBase {
    lateinit var panel: QuestionSpeakablePanel
        private set
    val disposables = CompositeDisposable()
    val speakablePanel get() = panel
    val disposeBag get() = disposables
    val compositeDisposable get() = disposables

    fun attachPanel(panel: QuestionSpeakablePanel) {
        this.panel = panel
    }

    fun enter(controller: TestablePageFragment) = start(controller)

    fun exit(controller: TestablePageFragment) = stop(controller)

    open fun start(controller: TestablePageFragment) {
        bindController(controller)
    }

    open fun bindController(controller: TestablePageFragment) {
        onStart(controller)
    }

    open fun onStart(controller: TestablePageFragment) {
    }

    open fun stop(controller: TestablePageFragment) {
        releaseController(controller)
    }

    open fun releaseController(controller: TestablePageFragment) {
        onStop(controller)
    }

    open fun onStop(controller: TestablePageFragment) {
        disposables.clear()
        restore(controller)
    }

    open fun restore(controller: TestablePageFragment) {
    }

    open fun onPause(controller: TestablePageFragment) {
    }
}
