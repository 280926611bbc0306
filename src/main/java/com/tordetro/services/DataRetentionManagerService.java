/*
 * Deletes, by age, the immediate children of directories named by a configured path that may
 * contain "*" segments. cleanupRetentionPath expands each "*" by listing real subdirectories one
 * level at a time, then passes each resulting directory to deleteImmediateChildrenOlderThan.
 * Before anything is removed, the root is checked against the filesystem root, user.home and
 * user.dir. Children that another configured retention path names directly are skipped, so their
 * own settings apply. Expired children are removed recursively and, when the optional registry
 * bean exists, dropped from it by their path relative to the working directory.
 */
package com.tordetro.services;

import com.tordetro.gateway.connector.FileLocationRegistry;
import com.tordetro.logger.CustomLogger;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataRetentionManagerService {
    /**
     * A segment is expanded only when it equals this string exactly.
     */
    private static final String WILDCARD_SEGMENT = "*";
    private static final CustomLogger logger = CustomLogger.getLogger(DataRetentionManagerService.class);

    /**
     * Optional bean; when it is absent, deregisterFileLocation returns at once and deletion still
     * proceeds.
     */
    @Autowired(required = false)
    private FileLocationRegistry fileLocationRegistry;

    public void cleanupRetentionPath(String configuredPath, long retentionPeriodInMillis, List<String> configuredRetentionPaths) {
        if (configuredPath == null || configuredPath.trim().isEmpty()) {
            logger.warn("Skipping retention cleanup because configured path is empty.");
            return;
        }

        // Resolved paths are not checked for existence here; deleteImmediateChildrenOlderThan
        // rejects missing or non-directory roots.
        for (String resolvedPath : resolveConfiguredPathToConcreteDirectories(configuredPath)) {
            deleteImmediateChildrenOlderThan(resolvedPath, retentionPeriodInMillis, configuredRetentionPaths);
        }
    }

    // Expands "*" segments in the configured path into the matching existing directories
    private List<String> resolveConfiguredPathToConcreteDirectories(String configuredPath) {
        String trimmedConfiguredPath = configuredPath.trim();
        logger.info("Evaluating configured path: {}", trimmedConfiguredPath);

        // Any "*" character takes the wildcard route, but a segment such as "a*b" is later joined
        // literally, because only a segment equal to "*" is expanded.
        if (!trimmedConfiguredPath.contains(WILDCARD_SEGMENT)) {
            // Without a wildcard the trimmed text is returned unchanged, not normalized.
            return List.of(trimmedConfiguredPath);
        }

        logger.info("Wildcard detected in configured path: {}", trimmedConfiguredPath);

        String rootPrefix = extractLiteralRootPrefix(trimmedConfiguredPath);
        List<String> segments = splitIntoSegments(trimmedConfiguredPath.substring(rootPrefix.length()));

        List<String> resolvedPaths = new ArrayList<>();
        // A relative path starts from ".", so it resolves against the working directory once a
        // wildcard level is absolutized.
        resolveWildcardSegments(rootPrefix.isEmpty() ? "." : rootPrefix, segments, 0, resolvedPaths);
        return resolvedPaths;
    }

    /**
     * Depth-first recursion over segments. Literal segments are appended as text without checking
     * that they exist. Each "*" lists the real subdirectories of the prefix built so far and
     * recurses once per match. Each path that reaches the end of the segment list is added to
     * resolvedPaths.
     */
    private void resolveWildcardSegments(String concretePathPrefix, List<String> segments, int segmentIndex, List<String> resolvedPaths) {
        if (segmentIndex >= segments.size()) {
            logger.info("Resolved concrete path from wildcard expansion: {}", concretePathPrefix);
            resolvedPaths.add(concretePathPrefix);
            return;
        }

        String segment = segments.get(segmentIndex);
        if (!WILDCARD_SEGMENT.equals(segment)) {
            resolveWildcardSegments(joinPathSegment(concretePathPrefix, segment), segments, segmentIndex + 1, resolvedPaths);
            return;
        }

        // Absolutizing and normalizing collapses ".." before the startsWith check below, so
        // candidates are compared against the same canonical form.
        Path absolutePrefixDirectory = Paths.get(concretePathPrefix).toAbsolutePath().normalize();
        if (!Files.exists(absolutePrefixDirectory) || !Files.isDirectory(absolutePrefixDirectory)) {
            logger.warn("Wildcard parent directory does not exist, skipping wildcard segment: {}", absolutePrefixDirectory);
            return;
        }

        logger.info("Resolving wildcard directory level under: {}", absolutePrefixDirectory);
        boolean matchedAnyDirectory = false;

        // The Files::isDirectory filter follows links, so links to directories get through it and
        // are rejected separately below.
        try (DirectoryStream<Path> candidateDirectories =
                     Files.newDirectoryStream(absolutePrefixDirectory, Files::isDirectory)) {
            for (Path candidate : candidateDirectories) {
                Path normalizedCandidate = candidate.toAbsolutePath().normalize();

                // Drops any entry that, after normalization, does not sit under the directory
                // being listed.
                if (!normalizedCandidate.startsWith(absolutePrefixDirectory)) {
                    logger.error("Skipping wildcard match outside expected parent directory: {}", normalizedCandidate);
                    continue;
                }

                if (Files.isSymbolicLink(normalizedCandidate)) {
                    logger.warn("Skipping symbolic link while resolving wildcard directory level: {}", normalizedCandidate);
                    continue;
                }

                matchedAnyDirectory = true;
                logger.info("Wildcard matched directory: {}", normalizedCandidate);
                // The absolute normalized string becomes the new prefix, so later literal segments
                // are joined onto absolute paths.
                resolveWildcardSegments(normalizedCandidate.toString(), segments, segmentIndex + 1, resolvedPaths);
            }
        } catch (IOException e) {
            logger.error("Error resolving wildcard directories under: {} - {}", absolutePrefixDirectory, e.getMessage());
            return;
        }

        if (!matchedAnyDirectory) {
            logger.warn("No directories matched wildcard level under: {}", absolutePrefixDirectory);
        }
    }

    /**
     * Recognises a three-character drive root such as "D:\" or "D:/", or one leading slash or
     * backslash. Otherwise it returns "", meaning relative; "C:" with no separator is therefore
     * treated as a relative segment.
     */
    private String extractLiteralRootPrefix(String path) {
        if (path.length() >= 3 &&
                Character.isLetter(path.charAt(0)) &&
                path.charAt(1) == ':' &&
                (path.charAt(2) == '/' || path.charAt(2) == '\\')) {
            return path.substring(0, 3);
        }

        if (path.startsWith("/") || path.startsWith("\\")) {
            return path.substring(0, 1);
        }

        return "";
    }

    private List<String> splitIntoSegments(String pathRemainder) {
        List<String> segments = new ArrayList<>();
        // Splits on runs of slashes or backslashes, so "a//b\c" gives [a, b, c]. Empty and "."
        // segments are dropped, while ".." is kept.
        for (String rawSegment : pathRemainder.split("[/\\\\]+")) {
            if (!rawSegment.isEmpty() && !".".equals(rawSegment)) {
                segments.add(rawSegment);
            }
        }
        return segments;
    }

    /**
     * Avoids a doubled separator after a root prefix: "/" + "var" gives "/var", and "." + "logs"
     * gives "./logs".
     */
    private String joinPathSegment(String prefix, String segment) {
        if (prefix.endsWith("/") || prefix.endsWith("\\")) {
            return prefix + segment;
        }
        return prefix + "/" + segment;
    }

    // Cleans up immediate children (files or directories) inside a directory
    // Deletion is based on TIME, not count.
    public void deleteImmediateChildrenOlderThan(String rootDirectoryPath, long retentionPeriodInMillis, List<String> configuredRetentionPaths) {
        // Each child is judged only by its own last-modified time; for a directory that is the
        // directory entry's time, not its contents'. Example: with a period of 86400000 and a
        // child modified 25 hours ago, the age is 90000000, so it is deleted. A period of zero or
        // less deletes every eligible child.
        if (rootDirectoryPath == null || rootDirectoryPath.trim().isEmpty()) {
            logger.warn("Skipping retention cleanup because root path is empty.");
            return;
        }

        Path rootDirectory = Paths.get(rootDirectoryPath).toAbsolutePath().normalize();

        // Checked before the existence test, so a filesystem root, home or working directory is
        // refused even when it exists.
        if (!isSafeRootPath(rootDirectory)) {
            logger.error("Refusing retention cleanup for unsafe root directory: {}", rootDirectory);
            return;
        }

        if (!Files.exists(rootDirectory) || !Files.isDirectory(rootDirectory)) {
            logger.error("Invalid root directory path: {}", rootDirectory);
            return;
        }

        logger.info("Checking immediate children for retention cleanup in: {}", rootDirectory);

        // Determine which immediate children of rootDirectory are explicitly configured
        // as their own retention target elsewhere, so they are left to that configuration.
        Set<String> protectedChildNames = findProtectedChildNames(rootDirectory, configuredRetentionPaths);

        // Set for every listed entry, including ones skipped below, so the warning at the end only
        // fires for a truly empty directory.
        boolean hasChildren = false;

        try (DirectoryStream<Path> children = Files.newDirectoryStream(rootDirectory)) {
            for (Path child : children) {
                hasChildren = true;

                // The per-child try means one failing child is logged and the loop moves on to the
                // next.
                try {
                    Path normalizedChild = child.toAbsolutePath().normalize();

                    if (!normalizedChild.startsWith(rootDirectory)) {
                        logger.error("Skipping path outside root directory: {}", normalizedChild);
                        continue;
                    }

                    if (Files.isSymbolicLink(normalizedChild)) {
                        logger.warn("Skipping symbolic link during retention cleanup: {}", normalizedChild);
                        continue;
                    }

                    // Protection matches by file name alone, as produced by
                    // findProtectedChildNames.
                    if (protectedChildNames.contains(normalizedChild.getFileName().toString())) {
                        logger.info("Skipping {} because it is explicitly managed by another configured retention path.", normalizedChild);
                        continue;
                    }

                    FileTime lastModifiedTime = Files.getLastModifiedTime(normalizedChild);
                    // The clock is read per child, so a long listing uses slightly later times for
                    // later children.
                    long ageInMillis = System.currentTimeMillis() - lastModifiedTime.toMillis();

                    if (ageInMillis >= retentionPeriodInMillis) {
                        // Deregistration follows only when this call returns without throwing; a
                        // refused or skipped delete still returns normally.
                        deletePathWithinRoot(normalizedChild, rootDirectory);
                        deregisterFileLocation(normalizedChild);
                    }

                } catch (Exception e) {
                    logger.error("Error processing path: {} - {}", child.toAbsolutePath(), e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.error("Error listing root directory for retention cleanup: {} - {}", rootDirectory, e.getMessage());
        }

        if (!hasChildren) {
            logger.warn("No files or directories found in: {}", rootDirectory);
        }
    }

    /**
     * Registry keys are paths relative to user.dir. Example: a working directory of /app and a
     * deleted /app/data/x give "data/x". If relativize throws, for instance across different
     * roots, the exception is caught and only a warning is logged.
     */
    private void deregisterFileLocation(Path deletedChild) {
        if (fileLocationRegistry == null) {
            return;
        }
        try {
            Path userDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
            Path relative = userDir.relativize(deletedChild);
            fileLocationRegistry.remove(relative.toString());
        } catch (Exception e) {
            logger.warn("Failed to deregister file location for deleted path: {} - {}", deletedChild, e.getMessage());
        }
    }

    /**
     * Returns false for null, for a path with no parent (a filesystem root) and for exact matches
     * of user.home or user.dir after normalization; any other path passes.
     */
    private boolean isSafeRootPath(Path rootPath) {
        if (rootPath == null) {
            return false;
        }

        Path normalized = rootPath.toAbsolutePath().normalize();

        // It's never advisable to delete files located at the root directory (e.g., "/", "C:\")
        // if normalized.getParent() is null then the path is the root directory
        if (normalized.getParent() == null) {
            return false;
        }

        Path userHome = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();
        Path userDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();

        // It's never advisable to delete files located at the user home directory (e.g., "/Users/test", "C:\\Users\\test")
        // and/or user-current working directory
        return !normalized.equals(userHome) && !normalized.equals(userDir);
    }

    private Set<String> findProtectedChildNames(Path rootDirectory, List<String> configuredRetentionPaths) {
        Set<String> protectedChildNames = new HashSet<>();
        if (configuredRetentionPaths == null) {
            return protectedChildNames;
        }

        // The name count excludes the root component: /data/a gives 2.
        int rootDepth = rootDirectory.getNameCount();

        for (String otherConfiguredPath : configuredRetentionPaths) {
            if (otherConfiguredPath == null || otherConfiguredPath.trim().isEmpty()) {
                continue;
            }

            List<String> otherAbsoluteSegments = resolveAbsoluteSegmentsAllowingWildcards(otherConfiguredPath.trim());
            // Null means the path could not be built. A path that has no segment beyond rootDepth,
            // including the root's own configured path, cannot be a strict descendant.
            if (otherAbsoluteSegments == null || otherAbsoluteSegments.size() <= rootDepth) {
                continue;
            }

            // The leading segments of the configured path must match rootDirectory
            // (a wildcard matches any name) for it to be a strict descendant of this root.
            if (!segmentsMatchPrefix(otherAbsoluteSegments, rootDirectory, rootDepth)) {
                continue;
            }

            String nextSegment = otherAbsoluteSegments.get(rootDepth);
            if (!WILDCARD_SEGMENT.equals(nextSegment)) {
                protectedChildNames.add(nextSegment);
            }
        }

        return protectedChildNames;
    }

    /**
     * A "*" in the configured path matches any name at that position; other names need exact,
     * case-sensitive string equality with the root's name at the same index.
     */
    private boolean segmentsMatchPrefix(List<String> configuredSegments, Path rootDirectory, int depth) {
        for (int i = 0; i < depth; i++) {
            String configuredSegment = configuredSegments.get(i);
            if (WILDCARD_SEGMENT.equals(configuredSegment)) {
                continue;
            }
            if (!configuredSegment.equals(rootDirectory.getName(i).toString())) {
                return false;
            }
        }
        return true;
    }

    private List<String> resolveAbsoluteSegmentsAllowingWildcards(String configuredPath) {
        String rootPrefix = extractLiteralRootPrefix(configuredPath);
        List<String> rawSegments = splitIntoSegments(configuredPath.substring(rootPrefix.length()));

        int firstWildcardIndex = rawSegments.indexOf(WILDCARD_SEGMENT);
        int literalSegmentCount = firstWildcardIndex == -1 ? rawSegments.size() : firstWildcardIndex;

        String literalPrefix = rootPrefix.isEmpty() ? "." : rootPrefix;
        for (int i = 0; i < literalSegmentCount; i++) {
            literalPrefix = joinPathSegment(literalPrefix, rawSegments.get(i));
        }

        Path absoluteLiteralPrefix;
        try {
            // Paths.get can throw for characters that the platform rejects; the null result makes
            // the caller skip this path.
            absoluteLiteralPrefix = Paths.get(literalPrefix).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }

        List<String> absoluteSegments = new ArrayList<>();
        for (int i = 0; i < absoluteLiteralPrefix.getNameCount(); i++) {
            absoluteSegments.add(absoluteLiteralPrefix.getName(i).toString());
        }
        for (int i = literalSegmentCount; i < rawSegments.size(); i++) {
            absoluteSegments.add(rawSegments.get(i));
        }

        return absoluteSegments;
    }

    /**
     * Re-checks containment and symbolic links at delete time. A regular file is deleted directly.
     * A directory is walked post-order, so files go in visitFile and each directory goes after its
     * contents. Entries that are neither are left in place. IOExceptions propagate to the caller's
     * per-child handler.
     */
    private void deletePathWithinRoot(Path targetPath, Path rootDirectory) throws IOException {
        Path normalizedTarget = targetPath.toAbsolutePath().normalize();

        if (!normalizedTarget.startsWith(rootDirectory)) {
            logger.error("Refusing to delete path outside configured retention root. Target: {}, Root: {}", normalizedTarget, rootDirectory);
            return;
        }

        if (Files.isSymbolicLink(normalizedTarget)) {
            logger.warn("Skipping symbolic link during delete: {}", normalizedTarget);
            return;
        }

        if (Files.isRegularFile(normalizedTarget)) {
            // deleteIfExists returns false only when the file is already gone; other failures
            // throw.
            if (!Files.deleteIfExists(normalizedTarget)) {
                logger.error("Unable to delete file: {}", normalizedTarget);
            } else {
                logger.info("Deleted file: {}", normalizedTarget);
            }
            return;
        }

        if (Files.isDirectory(normalizedTarget)) {
            // walkFileTree does not follow links by default, so a link inside the tree reaches
            // visitFile and only the link itself is removed.
            Files.walkFileTree(normalizedTarget, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path normalizedFile = file.toAbsolutePath().normalize();

                    if (!normalizedFile.startsWith(rootDirectory)) {
                        logger.error("Refusing to delete file outside root: {}", normalizedFile);
                        return FileVisitResult.CONTINUE;
                    }

                    if (attrs.isSymbolicLink()) {
                        logger.info("Removing symbolic link itself, not its target, during delete: {}", normalizedFile);
                    }

                    if (!Files.deleteIfExists(normalizedFile)) {
                        logger.error("Unable to delete file: {}", normalizedFile);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Path normalizedDir = dir.toAbsolutePath().normalize();

                    if (!normalizedDir.startsWith(rootDirectory)) {
                        logger.error("Refusing to delete directory outside root: {}", normalizedDir);
                        return FileVisitResult.CONTINUE;
                    }

                    if (!Files.deleteIfExists(normalizedDir)) {
                        logger.error("Unable to delete directory: {}", normalizedDir);
                    } else if (normalizedDir.equals(normalizedTarget)) {
                        logger.info("Deleted directory: {}", normalizedDir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }
}
