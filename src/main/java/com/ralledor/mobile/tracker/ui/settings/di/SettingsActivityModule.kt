/*
 * Registers a Koin view-model definition that builds the settings view model.
 */
package com.ralledor.mobile.tracker.ui.settings.di

import com.ralledor.mobile.tracker.ui.settings.viewmodel.SettingsActivityViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val settingsActivityModule = module {

    viewModel {
        // Each get() resolves its argument by the parameter's declared type.
        SettingsActivityViewModel(
                application = get(),
                prefs = get(),
                apiService = get(),
                mDB = get())
    }
}
