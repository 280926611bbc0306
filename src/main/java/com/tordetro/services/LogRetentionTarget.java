/*
 * Groups a logs directory, a rotated-file name pattern and names exempt from deletion.
 */
package com.tordetro.services;

import java.util.Set;
import java.util.regex.Pattern;

public record LogRetentionTarget(String directoryPath,
                                 Pattern rotatedFileNamePattern,
                                 Set<String> neverDelete) {}
