/*
 * Turns the rich editor's text-change callbacks into MessageChanged events on the message view.
 * Each change is fed to a subject, and a lazily built pipeline debounces it by 100 ms, pairs it
 * with the latest view state on the main thread, and emits the editor's current HTML only when
 * that differs from the state's message.
 */
package com.prilelin.client.features.addmessage

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

import java.util.concurrent.TimeUnit

import jp.wasabeef.richeditor.RichEditor

class AddMessageViewEditorTextListener(
    private val messageView: AddMessageView,
    private val editor: RichEditor
) : RichEditor.OnTextChangeListener {

    private val textChanges = PublishSubject.create<String>()
    private var subscription: Disposable? = null

    override fun onTextChange(s: String) {
        // Builds the pipeline when none exists yet or the previous one was disposed.
        if (subscription?.isDisposed != false) {
            subscription = textChanges.debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(messageView.states)
                .filter { (_, model) ->
                    editor.html != model.message
                }
                .map {
                    AddMessageView.UiEvent.MessageChanged(editor.html)
                }
                .subscribe(messageView.uiEvents)
                .addTo(messageView.disposeBag)
        }
        // Pushed after subscribing, since the subject does not replay earlier values to a new
        // subscriber.
        textChanges.onNext(s)
    }
}
