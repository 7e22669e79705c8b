/*
 * Koin module providing NumberTrackerActivityViewModel as a view model, with all four constructor
 * arguments resolved from the container.
 */
package com.ralledor.mobile.tracker.ui.number_tracker.di

import com.ralledor.mobile.tracker.ui.number_tracker.viewmodel.NumberTrackerActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val numberTrackerActivityModule = module {
    viewModel { NumberTrackerActivityViewModel(get(), get(), get(), get()) }
}
