/*
 * Registers a Koin view-model factory that builds the login view model, filling its three
 * constructor arguments from Koin by type.
 */
package com.ralledor.mobile.tracker.ui.login.di

import com.ralledor.mobile.tracker.ui.login.viewmodel.LoginActivityViewModelImpl
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val loginActivityModule = module {
    viewModel { LoginActivityViewModelImpl(get(), get(), get()) }
}
