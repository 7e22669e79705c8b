package com.ralledor.mobile.tracker.utils

/**
 * One state of a screen: how loading shows, whether the last call failed, the texts to show and
 * which call the state belongs to.
 */
class ViewState(
    val viewStateLoading: ViewStateLoading,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val source: ViewStateLoadingSource? = null
) {
    val loading: ViewStateLoading
        get() = viewStateLoading

    val error: Boolean
        get() = hasError

    val loadingSource: ViewStateLoadingSource?
        get() = source

    enum class ViewStateLoading {
        LOADING_MODAL,
        LOADING_VIEW,
        LOADING_OFF,
        SILENT
    }

    enum class ViewStateLoadingSource {
        CIRCLE,
        DELETE_MEMBER,
        SENT_INVITATION,
        APPROVE_INVITATION
    }
}
