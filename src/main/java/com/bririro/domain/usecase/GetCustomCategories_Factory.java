/*
 * Supplies GetCustomCategories objects through Dagger's Factory interface: it holds a
 * FavoriteRepository provider, and each get call fetches a repository from it and passes it to
 * newInstance, which builds the use case with its constructor.
 */
package com.bririro.domain.usecase;

import com.bririro.domain.repository.FavoriteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class GetCustomCategories_Factory implements Factory<GetCustomCategories> {
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  public GetCustomCategories_Factory(Provider<FavoriteRepository> favoriteRepositoryProvider) {
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
  }

  @Override
  public GetCustomCategories get() {
    return newInstance(favoriteRepositoryProvider.get());
  }

  public static GetCustomCategories_Factory create(
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    return new GetCustomCategories_Factory(favoriteRepositoryProvider);
  }

  // Static, so a caller that already holds a repository can build the use case without a provider
  // or a factory instance.
  public static GetCustomCategories newInstance(FavoriteRepository favoriteRepository) {
    return new GetCustomCategories(favoriteRepository);
  }
}
