package com.prilelin.client.domain.usecases

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * The field editors' company suggestions for a typed company name, as the editor's effects.
 * Runs through the PostProcessor after each company name change. Every keystroke starts a
 * new search and cancels the previous one.
 */
fun <E> GetContactsCompanySuggestionsUseCase.searchCompanySuggestions(
    query: String,
    interrupter: PublishRelay<Unit>,
    noEffect: E,
    suggestedCompaniesShown: (List<String>) -> E
): Observable<E> {
    // stop suggester if it is active
    interrupter.accept(Unit)
    // An empty query clears the suggestions at once without calling the use case.
    return if (query.isNotEmpty()) {
        invoke(query)
            .toObservable()
            .map { suggestedCompaniesShown(it.map { it.name }) }
            .takeUntil(interrupter)
            .startWith(noEffect)
    } else {
        Observable.just(suggestedCompaniesShown(emptyList()))
    }
}
