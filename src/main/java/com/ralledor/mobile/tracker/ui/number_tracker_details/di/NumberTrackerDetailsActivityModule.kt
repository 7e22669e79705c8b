/*
 * Registers a Koin view-model factory whose four get() calls supply the constructor's Application,
 * API, prefs and database in order.
 */
package com.ralledor.mobile.tracker.ui.number_tracker_details.di

import com.ralledor.mobile.tracker.ui.number_tracker_details.viewmodel.NumberTrackerDetailsActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val numberTrackerDetailsActivityModule = module {

    viewModel {
        NumberTrackerDetailsActivityViewModel(
                get(),
                get(),
                get(),
                get()
        )
    }
}
