package com.ralledor.mobile.tracker.network.di

import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.network.repository.ApiRepository
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit requires the base URL to end with "/" so the endpoint paths resolve under api/.
 * The system property mtracker.api.url points it at another server, read when Retrofit is built.
 */
val API_URL: String
	get() = System.getProperty("mtracker.api.url", "https://www.circle-host.example/api/")

/**
 * Each single is created once and shared app-wide, and get() resolves from the declarations above.
 */
val networkModule = module {
	//add default okhttp3 client
	single { provideDefaultOkhttpClient() }
	//add retrofit
	single { provideRetrofit(get()) }
	//add my service
	single { provideMTrackerService(get()) }
	//add single repository
	single {
		ApiRepository(get())
	}
}

fun provideDefaultOkhttpClient(): OkHttpClient {
	// With no level set this logs at NONE, so requests are not logged.
	val logging = HttpLoggingInterceptor()

	// Connect, read and write each allow up to two minutes before failing.
	return OkHttpClient.Builder()
		.addInterceptor(logging)
		.connectTimeout(2, TimeUnit.MINUTES)
		.readTimeout(2, TimeUnit.MINUTES)
		.writeTimeout(2, TimeUnit.MINUTES)
		.build()
}

fun provideRetrofit(client: OkHttpClient): Retrofit {

	// Lenient parsing accepts slightly malformed JSON instead of throwing.
	val gson = GsonBuilder()
		.setLenient()
		.create()
	return Retrofit.Builder()
		.baseUrl(API_URL)
		.client(client)
		.addConverterFactory(GsonConverterFactory.create(gson))
		.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
		.build()
}

fun provideMTrackerService(retrofit: Retrofit) : MTrackerAPI {
	return retrofit.create(MTrackerAPI::class.java)
}
