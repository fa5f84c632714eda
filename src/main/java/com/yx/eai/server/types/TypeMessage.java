/*
 * Lists the message types; FILE is its only constant.
 */
package com.yx.eai.server.types;

public enum TypeMessage {
	FILE
}
