/*
 * Builds InternetSpeedTestRunner objects for Dagger from a Context provider and an OkHttpClient
 * provider. create() stores the two providers in a new factory. get() reads a value from each
 * provider and passes them to newInstance, which calls the runner's constructor.
 */
package com.bririro.app.ui.screens.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class InternetSpeedTestRunner_Factory implements Factory<InternetSpeedTestRunner> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public InternetSpeedTestRunner_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public InternetSpeedTestRunner get() {
    // Each call asks both providers again and returns a new runner. How those providers are scoped
    // decides whether runners share a context or client.
    return newInstance(contextProvider.get(), okHttpClientProvider.get());
  }

  public static InternetSpeedTestRunner_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new InternetSpeedTestRunner_Factory(contextProvider, okHttpClientProvider);
  }

  /**
   * Builds a runner from values the caller already holds, with no providers involved.
   */
  public static InternetSpeedTestRunner newInstance(Context context, OkHttpClient okHttpClient) {
    return new InternetSpeedTestRunner(context, okHttpClient);
  }
}
