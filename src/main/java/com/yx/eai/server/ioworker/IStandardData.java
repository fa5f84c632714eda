/*
 * Marker interface with no members to implement.
 */
package com.yx.eai.server.ioworker;

public interface IStandardData {
}
