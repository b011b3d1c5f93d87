/*
 * Queues answer inputs from an InputAnswerStore and sends them through the injected uploadAction,
 * one batch at a time. syncAndUpload copies store entries into the pending map, keyed by
 * questionInputId, unless the same or a newer revision is already uploading. upload then moves
 * pending into processing and runs the action. On failure, tasks go back into pending, or are
 * linked to a newer pending task. On success, the store is pruned, the tasks are added to
 * uploaded, and the next batch starts. stateSubject replays the latest State to subscribers such
 * as completion().
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.model.UserInput
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.ReplaySubject
import java.util.Date
import java.util.concurrent.Semaphore

class UploadManager(val store: InputAnswerStore, private val uploadAction: (List<UserInput>) -> Observable<String>) {

    enum class State {
        pending,
        uploading,
        failed
    }

    /**
     * A replay size of 1 means a late subscriber gets the current state at once.
     */
    val stateSubject: ReplaySubject<State> = ReplaySubject.createWithSize(1)
    var currentState: State = State.pending
        private set
    private val disposables = CompositeDisposable()

    var pending = LinkedHashMap<Long, UploadTask>()
        private set
    var processing = LinkedHashMap<Long, UploadTask>()
        private set
    val uploaded: MutableList<UploadTask> = mutableListOf()

    /**
     * Guards the swap and update of pending and processing; it is held only around map changes,
     * never while the upload runs.
     */
    val lock = Semaphore(1)

    init {
        stateSubject.onNext(currentState)
    }

    fun enqueue(item: UploadTask) {
        // Keeps only the highest revision per question. Revision 3 replaces a pending revision 2
        // but not a pending 3, and a missing entry counts as -1.
        if ((pending[item.questionInputId]?.revision ?: -1) < item.revision) {
            pending[item.questionInputId] = item
        }
    }

    fun updateState(state: State) {
        currentState = state
        stateSubject.onNext(state)
    }

    fun upload(pageActivity: HomeworkAnswerActivity) {
        if (pending.isEmpty()) {
            return
        }

        // Only one batch is in flight at a time; the success handler calls upload again to pick up
        // what arrived meanwhile.
        if (currentState == State.uploading) {
            return
        }

        lock.acquire()
        // Pending becomes processing and a fresh map collects later edits, so enqueues during the
        // upload never touch the batch being sent.
        processing = pending
        pending = LinkedHashMap()
        val items = processing.values
        items.forEach {
            it.state = UploadTask.UploadState.uploaded
        }
        updateState(State.uploading)
        lock.release()

        val disposable = uploadAction(items.map { it.userInput }).observeOn(AndroidSchedulers.mainThread()).subscribe({
        }, { error ->
            lock.acquire()
            items.forEach {
                it.recordTime(Date())
                it.state = UploadTask.UploadState.failed
                it.recordError(error)

                // If a task for the same question was queued during the upload, the failed one is
                // marked retry and points to it instead of being queued.
                val existedTask = pending[it.questionInputId]
                if (existedTask == null) {
                    enqueue(it)
                } else {
                    it.state = UploadTask.UploadState.retry
                    it.fallback = existedTask
                }
            }
            updateState(State.failed)
            if (error is AnswerSheetTokenInvalidException) {
                pageActivity.onTokenInvalid(error)
            }
            lock.release()
            processing.clear()
        }, {
            items.forEach {
                it.recordTime(Date())
                it.state = UploadTask.UploadState.uploaded

                // Passes the uploaded revision so the store can prune its input for this question.
                store.removeOutdatedInput(it.questionInputId, it.revision)
                uploaded.add(it)
            }
            processing.clear()
            updateState(State.pending)
            // Starts the next batch from whatever was enqueued during this upload; it returns at
            // once if nothing was.
            upload(pageActivity)
        })
        disposable.addToComposite(disposables)
    }

    /**
     * Discards unsent tasks, then emits OK and completes once the state is pending or failed.
     * Because the state is replayed on subscribe, this happens at once when no upload is running.
     */
    fun completion(): Observable<String> {
        lock.acquire()
        pending.clear()
        lock.release()
        return Observable.create { emitter ->
            emitter.setDisposable(stateSubject.subscribe({
                if (currentState == State.pending || currentState == State.failed) {
                    emitter.onNext("OK")
                    emitter.onComplete()
                }
            }, {
                emitter.onError(it)
            }))
            Unit
        }
    }

    fun syncAndUpload(pageActivity: HomeworkAnswerActivity) {
        val snapshot = store.userInputs
        if (snapshot.isEmpty()) {
            return
        }

        lock.acquire()
        snapshot.forEach {
            val existedTask = processing[it.key]
            // A store entry with a null revision counts as 0 and a missing processing task counts
            // as -1. So an entry with revision 2 is queued while revision 1 is uploading, but not
            // while revision 2 is.
            if ((existedTask?.revision ?: -1) < (it.value.revision ?: 0)) {
                enqueue(UploadTask(it.value))
            }
        }
        lock.release()

        upload(pageActivity)
    }

    // The names the screens call these by.
    val queue get() = pending
    val finished get() = uploaded
    val statusObservable get() = stateSubject
    fun stateChanges() = stateSubject
    fun attach(pageActivity: HomeworkAnswerActivity) = syncAndUpload(pageActivity)
    fun waitForUploads() = completion()
    fun awaitUploads() = completion()
}
