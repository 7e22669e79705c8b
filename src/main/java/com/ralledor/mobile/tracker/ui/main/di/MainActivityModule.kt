/*
 * Koin module that builds MainViewModel, resolving all four constructor arguments from the
 * container.
 */
package com.ralledor.mobile.tracker.ui.main.di

import com.ralledor.mobile.tracker.ui.main.viewmodel.MainViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainActivityModule = module {
    viewModel { MainViewModel(get(), get(), get(), get()) }
}
