/*
 * Immutable value of campaign epoch, generation and sequence, compared by its components.
 */
package net.cyledor.kenny.core;

public record OperationToken(long campaignEpoch, long generation, long sequence) {
}
