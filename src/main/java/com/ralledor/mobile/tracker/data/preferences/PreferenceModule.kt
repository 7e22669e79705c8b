/*
 * Registers one shared MTrackerPrefs with Koin, built from the Application that Koin supplies.
 */
package com.ralledor.mobile.tracker.data.preferences

import org.koin.dsl.module

val preferenceModule = module {
    single() { MTrackerPrefs(get()) }
}
