/*
 * Registers a Koin factory that builds DetailsActivityViewModel, resolving its four constructor
 * arguments from the container.
 */
package com.ralledor.mobile.tracker.ui.details.di

import com.ralledor.mobile.tracker.ui.details.viewmodel.DetailsActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val detailsActivityModule = module {
    viewModel { DetailsActivityViewModel(get(), get(), get(), get()) }
}
