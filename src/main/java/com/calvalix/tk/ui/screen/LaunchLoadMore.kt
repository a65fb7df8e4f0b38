package com.calvalix.tk.ui.screen

import com.calvalix.tk.viewmodel.SearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches loading of the next page of results in the given scope. */
private suspend fun launchLoadMore(scope: CoroutineScope, searchVm: SearchViewModel, chatId: String) {
    // Returns once launched; loadMore runs in the given scope, not the caller's.
    scope.launch { searchVm.loadMore(chatId) }
}
