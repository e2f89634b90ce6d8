package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.PatternTransformationList;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.RegexReplacement;

/**
 * A helper class that provides transformation methods for repository paths.
 * Use it to handle path transformations of {@link RepositoryChangeEntry}
 * consistently with other standard update steps. In particular, repository
 * paths are otherwise only stored for files, directories don't 'exist' in the
 * index.
 */
public class RepositoryPathTransformationSupport {

  /** Name of the parameter with the prepended repository identifier. */
  public static final String PREPEND_REPOSITORY_IDENTIFIER = "prepended-repository-identifier";

  /** Name of the parameter for transforming the path. */
  public static final String PATH_TRANSFORMATION_PARAMETER = "path-transformation";

  /** The name of the repository as an identifier. */
  private final Supplier<String> repositoryIdentifier;

  /**
   * Index for the mapping of repository paths to uniform paths.
   * 
   * @see RepositoryOriginalPathIndex
   */
  @IndexAccess(EIndexAccessMode.READ_WRITE)
  private RepositoryOriginalPathIndex originalPathIndex;

  /**
   * Stores the values for the {@link RepositoryOriginalPathIndex}. The values
   * are only written to the index by
   * {@link #persistRecordedPathTransformations()}.
   * 
   * @see RepositoryOriginalPathIndex
   */
  private final Map<String, String> originalPathValues = new HashMap<>();

  /** Set whether to prepend the identifier. */
  @StepParameter(value = PREPEND_REPOSITORY_IDENTIFIER, optional = true)
  private boolean prependRepositoryIdentifier = false;

  /**
   * List of patterns and replacements to transform the paths if desired. Use
   * sparingly and only if you know what you are doing.
   */
  @StepParameter(value = PATH_TRANSFORMATION_PARAMETER, optional = true)
  @VisibleForTesting
  final PairList<String, String> pathTransformation = new PairList<>();

  /** Lazily built transformation list from {@link #pathTransformation}. */
  private final Supplier<PatternTransformationList> pathTransformationList = Suppliers
      .memoize(() -> {
        // Memoized, so the list is built once on first use from the (pattern, replacement) pairs
        // in their list order. Pairs added to pathTransformation afterwards are ignored.
        return pathTransformation.stream().map(pathTransformation -> {
          return new RegexReplacement(pathTransformation.getFirst(),
              pathTransformation.getSecond());
        }).collect(Collectors.toCollection(PatternTransformationList::new));
      });

  /** Constructor. */
  public RepositoryPathTransformationSupport(
      Supplier<String> repositoryIdentifier) {
    // The identifier is supplied lazily and fetched again on every use, rather than captured once
    // here.
    this.repositoryIdentifier = repositoryIdentifier;
  }

  /**
   * Returns the unified path for the repository path. These are stored such
   * that later calls to {@link #untransformPaths(List)} will return the
   * original paths. This uses only this object and does not modify the store.
   * Thus, the uniform paths returned are only permanently added after calling
   * {@link #persistRecordedPathTransformations()}.
   */
  public String recordPathTransformation(RepositoryChangeEntry changeEntry) {
    String uniformPath = getUniformPath(changeEntry);
    // A later change entry mapping to the same uniform path overwrites the earlier repository
    // path, so only the last one recorded is kept.
    originalPathValues.put(uniformPath, changeEntry.getRepositoryPath());
    return uniformPath;
  }

  /**
   * Persist the recorded path transformations. All mappings from all calls to
   * {@link #recordPathTransformation(RepositoryChangeEntry)} are persisted in
   * the store.
   */
  public void persistRecordedPathTransformations() throws StorageException {
    // The recorded map is never cleared, so each call writes all mappings recorded so far again.
    // An empty map skips the store write.
    if (!originalPathValues.isEmpty()) {
      originalPathIndex.addAll(repositoryIdentifier.get(), originalPathValues);
    }
  }

  /**
   * Remove the given list of paths from the index that stores
   * uniform/original path pairs.
   */
  public void removeStoredPathTransformations(List<String> deletedPaths)
      throws StorageException {
    // Removes from the store immediately, but not from the recorded map. A later persist call
    // writes back any removed path that is still recorded.
    originalPathIndex.removeAll(repositoryIdentifier.get(), deletedPaths);
  }

  /** Returns the uniform path for the change entry. */
  public String getUniformPath(RepositoryChangeEntry change) {
    return transformPath(change.getRepositoryPath());
  }

  /** Returns the uniform origin path for the change entry. */
  protected String getUniformOriginPath(RepositoryChangeEntry change) {
    return transformPath(change.getOriginPath());
  }

  /** Transform the given path using the transformation steps above. */
  public String transformPath(String path) {
    // Null passes through, so a change entry without an origin path yields a null uniform origin
    // path.
    if (path == null) {
      return null;
    }

    // Order matters: patterns see the raw repository path, the identifier is prepended afterwards,
    // and cleaning happens last on the combined path.
    if (!pathTransformationList.get().isEmpty()) {
      path = pathTransformationList.get().applyTransformation(path);
    }
    if (prependRepositoryIdentifier) {
      path = UniformPathUtils.concatenate(repositoryIdentifier.get(), path);
    }
    return UniformPathUtils.cleanPath(path);
  }

  /**
   * Translates the given list of uniform paths to paths in the source control
   * system, using the mappings stored through
   * {@link #recordPathTransformation(RepositoryChangeEntry)}. Note that a
   * transformation from uniform path to original repository path is not unique
   * since uniform paths drop their trailing separators. A repository path
   * however can therefore need a trailing separator.
   */
  List<String> untransformPaths(List<String> paths) throws StorageException {
    Map<String, String> mapping = originalPathIndex
        .getRepositoryPaths(repositoryIdentifier.get(), paths);
    // Paths with no stored mapping come back as null at their position in the list.
    return CollectionUtils.map(paths, mapping::get);
  }
}
